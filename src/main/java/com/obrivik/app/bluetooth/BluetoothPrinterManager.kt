/*
 * Tracks Bluetooth permission, adapter power and a user-chosen paired printer in three public 0/1
 * integer flags, then prints ESC/POS formatted text on that printer. Calls build on each other in
 * order: checkBluetoothPermissions (or onPermissionResult once the system dialog answers) sets
 * permissionsBT. turnOn acts only when permissionsBT is 1 and sets statusBT. synchronize needs
 * statusBT 1 and stores the printer picked in a dialog. printTicket needs that stored connection.
 * Several steps finish asynchronously, through a permission dialog, the enable-Bluetooth activity
 * or the chooser, so the flags can still hold their old values right after a call returns.
 */
package com.obrivik.app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.dantsu.escposprinter.exceptions.EscPosParserException

class BluetoothPrinterManager(private val activity: Activity) {

    companion object {
        /**
         * Request code for the enable-Bluetooth activity, so the activity's result handler can
         * tell that answer apart from others.
         */
        const val REQUEST_ENABLE_BT = 10
        /**
         * onPermissionResult handles all three PERM_ codes the same way.
         */
        const val PERM_BT = 1
        const val PERM_BT_ADMIN = 2
        const val PERM_BT_CONNECT = 3
    }

    /**
     * Null on hardware without Bluetooth; every method that touches the adapter checks for that
     * first.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Within this class, only turnOn sets this to 1, when the adapter is already on, and so does
     * estatusBluetooth; accepting the enable dialog does not update it.
     */
    var statusBT: Int = 0      // 0=apagado, 1=encendido
    var permissionsBT: Int = 0 // 0=sin permisos, 1=con permisos
    var printerSync: Int = 0   // 0=sin sincronizar, 1=sincronizado

    /**
     * Set only by the chooser dialog; printTicket throws while it is null.
     */
    private var selectedPrinter: BluetoothConnection? = null

    // ─── Permisos ─────────────────────────────────────────────────────────────

    fun checkBluetoothPermissions() {
        // From API 31 the legacy BLUETOOTH permission is replaced by these runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ : requiere BLUETOOTH_CONNECT y BLUETOOTH_SCAN
            val required = arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            val missing = required.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }

            if (missing.isNotEmpty()) {
                // Both permissions are requested even if only one is missing; the answer arrives
                // later through onPermissionResult, so permissionsBT keeps its previous value on
                // this path.
                ActivityCompat.requestPermissions(
                    activity,
                    required,
                    PERM_BT_CONNECT
                )
                return
            }
        } else {
            val hasBt = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasBt) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.BLUETOOTH),
                    PERM_BT
                )
                return
            }
        }
        // Reached only when every permission needed on this API level is already granted.
        permissionsBT = 1
    }

    // ─── Encendido ────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun turnOn() {
        if (permissionsBT == 0) {
            statusBT = 0
            return
        }
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Toast.makeText(activity, "Bluetooth no soportado en este dispositivo", Toast.LENGTH_SHORT).show()
            return
        }
        // Enabling is asynchronous: statusBT is left unchanged and the user's answer comes back
        // under REQUEST_ENABLE_BT.
        if (!adapter.isEnabled) {
            Toast.makeText(activity, "Activando Bluetooth...", Toast.LENGTH_SHORT).show()
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
        } else {
            statusBT = 1
        }
    }

    @SuppressLint("MissingPermission")
    fun estatusBluetooth(): Int {
        // Without an adapter this returns 0 and leaves statusBT untouched.
        val adapter = bluetoothAdapter ?: return 0
        statusBT = if (adapter.isEnabled) 1 else 0
        return statusBT
    }

    // ─── Descubrimiento ───────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun startDiscovery() {
        val adapter = bluetoothAdapter ?: return
        // Cancelling first makes a repeated call restart the scan instead of overlapping a running
        // one.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
    }

    @SuppressLint("MissingPermission")
    fun synchronize() {
        if (statusBT == 0) return
        val connections = BluetoothPrintersConnections()
        // The library lists paired printers; a null list ends silently, while an empty one shows a
        // toast.
        val list = connections.list ?: return

        if (list.isEmpty()) {
            Toast.makeText(activity, "No hay impresoras emparejadas", Toast.LENGTH_SHORT).show()
            return
        }

        // Names stay index-aligned with list, so the dialog position picked maps straight to its
        // connection; unnamed devices show as "Desconocido".
        val names = list.map { it.device.name ?: "Desconocido" }.toTypedArray()
        // The dialog is built on the UI thread, so this works when synchronize is called from a
        // background thread.
        activity.runOnUiThread {
            showPrinterChooser(names, list)
        }
    }

    private fun showPrinterChooser(names: Array<String>, connections: Array<BluetoothConnection>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Selecciona impresora")
        // which is the tapped row index; Cancel leaves both selectedPrinter and printerSync as
        // they were.
        builder.setItems(names) { _, which ->
            selectedPrinter = connections[which]
            printerSync = 1
            Toast.makeText(activity, "Impresora: ${names[which]}", Toast.LENGTH_SHORT).show()
        }
        builder.setNegativeButton("Cancelar", null)
        builder.create().show()
    }

    // ─── Impresión ────────────────────────────────────────────────────────────

    @Throws(
        EscPosBarcodeException::class,
        EscPosConnectionException::class,
        EscPosEncodingException::class,
        EscPosParserException::class
    )
    fun printTicket(data: String) {
        val connection = selectedPrinter
            ?: throw IllegalStateException("Impresora no sincronizada. Llama syncPrinter primero.")

        // connect() opens the link before printing; the numbers are the library's printer dpi,
        // paper width in millimetres and characters per line.
        val printer = EscPosPrinter(connection.connect(), 203, 48f, 32)
        try {
            printer.printFormattedText(data)
        } finally {
            // Runs whether printing succeeds or throws; the connection stays selected, so the next
            // printTicket reconnects.
            selectedPrinter!!.disconnect()
        }
    }

// ─── Resultado de permisos ────────────────────────────────────────────────

fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        PERM_BT, PERM_BT_ADMIN, PERM_BT_CONNECT -> {
            // Only the first result is checked; for the API 31+ request that is BLUETOOTH_CONNECT,
            // the first entry of the requested array.
            permissionsBT = if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) 1 else 0
        }
    }
}
}
