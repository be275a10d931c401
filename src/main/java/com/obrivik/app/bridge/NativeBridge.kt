/*
 * Exposes device information, Bluetooth printing, notifications, barcode scanning, sharing,
 * dialing and feedback to scripts in a WebView through @JavascriptInterface methods. These methods
 * run on a WebView background thread, so anything that touches the UI is posted with
 * runOnUiThread. Most actions need the Context to be an Activity, and scanning needs MainActivity.
 * Bluetooth calls go to a lazily created BluetoothPrinterManager and return its cached 0/1 flags.
 * Scripts must therefore call requestPermissions before OnBT or syncPrinter, and permission
 * answers reach the manager only through onPermissionResult. Construction starts an asynchronous
 * FCM token fetch, and getFCMToken reads the stored result back from shared preferences.
 */
package com.obrivik.app.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obrivik.app.MainActivity
import com.obrivik.app.bluetooth.BluetoothPrinterManager
import com.google.firebase.messaging.FirebaseMessaging
import com.journeyapps.barcodescanner.ScanOptions
import logging.EventLog

class NativeBridge(private val context: Context) {

    /**
     * The cast happens on the first Bluetooth call; a non-Activity context throws
     * ClassCastException at that point.
     */
    private val btManager by lazy { BluetoothPrinterManager(context as Activity) }

    init {
        val prefs = context.getSharedPreferences("fm_prefs", Context.MODE_PRIVATE)
        // The token arrives asynchronously, and empty tokens are not stored; until one is saved,
        // getFCMToken returns its default.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrEmpty()) {
                prefs.edit().putString("fcm_token", token).apply()
            }
        }
    }

    // ─── Información del dispositivo ──────────────────────────────────────────

    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    @JavascriptInterface
    fun getAndroidVersion(): String = "Android ${Build.VERSION.RELEASE}"

    @JavascriptInterface
    fun getAppVersion(): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName, or any lookup failure, falls back to "1.0.0".
            info.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    @JavascriptInterface
    fun isAppInstalled(): Boolean = true

    // ─── Orientación ─────────────────────────────────────────────────────────

    @JavascriptInterface
    fun switchScreenOrientation(): String {
        // Returns "OK" before the change takes effect, because the toggle is posted to the UI
        // thread; any orientation other than portrait, including unspecified, becomes portrait.
        val activity = context as? Activity ?: return "ERROR"
        activity.runOnUiThread {
            val newOrientation = if (activity.requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.requestedOrientation = newOrientation
        }
        return "OK"
    }

    // ─── Bluetooth ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun OnBT(): Int {
        // turnOn may only open the enable dialog, so the returned statusBT can be 0 even if the
        // user then agrees; discovery is started either way.
        btManager.turnOn()
        btManager.startDiscovery()
        return btManager.statusBT
    }

    @JavascriptInterface
    fun estatusBluetooth(): Int = btManager.estatusBluetooth()

    @JavascriptInterface
    fun getStatusBT(): Int {
        // May show a permission request, then returns the cached statusBT rather than reading the
        // adapter; estatusBluetooth reads it fresh.
        btManager.checkBluetoothPermissions()
        return btManager.statusBT
    }

    @JavascriptInterface
    fun requestPermissions(): Int {
        btManager.checkBluetoothPermissions()
        return btManager.permissionsBT
    }

    /**
     * Not exposed to scripts; it hands the system's permission answer to the manager, which
     * updates permissionsBT.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        btManager.onPermissionResult(requestCode, grantResults)
    }

    // ─── Impresora ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun syncPrinter(): Int {
        btManager.turnOn()
        btManager.startDiscovery()
        btManager.synchronize()
        // synchronize only opens the chooser, so this returns the result of an earlier pick: 0 on
        // a first call, and 1 on later calls once any printer was chosen.
        return btManager.printerSync
    }

    @JavascriptInterface
    fun printImage(data: String): String {
        return try {
            // Every exception, including the IllegalStateException thrown when no printer is
            // selected, becomes an error string carrying its message.
            btManager.printTicket(data)
            "IMPRESION EXITOSA"
        } catch (e: Exception) {
            "IMPRESORA NO DISPONIBLE: ${e.message}"
        }
    }

    // ─── Notificaciones ───────────────────────────────────────────────────────

    @JavascriptInterface
    fun getFCMToken(): String =
        context.getSharedPreferences("fm_prefs", Context.MODE_PRIVATE).getString("fcm_token", "") ?: ""

    @JavascriptInterface
    fun requestNotificationPermission() {
        // Only API 33+ needs a runtime notification permission; nothing happens when it is already
        // granted or the context is not an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val activity = context as? Activity ?: return
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread { askNotificationPermission(activity) }
            }
        }
    }

    @JavascriptInterface
    fun playAlert() {
        val player = MediaPlayer()
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(context, uri)
            player.prepare()
            // The player releases itself once the sound ends, and is released at once if any setup
            // step throws.
            player.setOnCompletionListener { it.release() }
            player.start()
        } catch (e: Exception) {
            player.release()
        }
    }

    @JavascriptInterface
    fun alertNewOrder() {
        // Timings alternate off and on: 0 ms delay, 300 ms buzz, 200 ms pause, 300 ms buzz; -1
        // means no repeat. The notification sound follows.
        getVibrator().vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 300L, 200L, 300L), -1))
        playAlert()
    }

    // ─── Escaneo ──────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun scanBarcode() {
        // Only a MainActivity context can scan; the result goes to that activity's scanLauncher
        // callback.
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread { launchBarcodeScanner(activity) }
    }

    // ─── WhatsApp ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun openWhatsApp(phone: String, message: String) {
        try {
            val encoded = Uri.encode(message)
            // The message is URL-encoded ("Hola mundo" becomes "Hola%20mundo"), while phone is
            // inserted as given.
            val uri = Uri.parse("https://wa.me/$phone?text=$encoded")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Reached, for example, when no installed app can open the link.
            showToast("WhatsApp no disponible")
        }
    }

    // ─── Compartir ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun shareText(text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The flag goes on the chooser as well, because the chooser is the intent actually
        // started.
        val chooser = Intent.createChooser(intent, "Compartir").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    // ─── Teléfono ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun call(phone: String) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            showToast("No se pudo iniciar llamada")
        }
    }

    // ─── Toast ────────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // ─── Logging ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun logEvent(code: String, message: String) {
        EventLog.info(code, message)
    }

    // ─── Vibración ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun vibrate(milliseconds: Long) {
        val vibrator = getVibrator()
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun getVibrator(): Vibrator {
        // API 31+ takes the default vibrator from VibratorManager; older versions use the
        // deprecated vibrator service.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    companion object {
        /**
         * Accepts every barcode and QR format, uses camera 0 with a beep on success, and lets the
         * scan screen rotate freely.
         */
        fun launchBarcodeScanner(activity: MainActivity) {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                setPrompt("Apunta al código de barras o QR")
                setCameraId(0)
                setBeepEnabled(true)
                setOrientationLocked(false)
            }
            activity.scanLauncher.launch(options)
        }

        private fun askNotificationPermission(activity: Activity) {
            // The request runs later on the UI thread, so an activity that has since started
            // finishing is skipped.
            if (activity.isFinishing || activity.isDestroyed) return
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001
            )
        }
    }
}
