// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no package registry here serves.
// Written from the app's calls alone (BluetoothPrinterManager), with only the members it uses.
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass

/** The paired devices whose Bluetooth class says they are printers (imaging devices). */
class BluetoothPrintersConnections {

    val list: Array<BluetoothConnection>?
        @SuppressLint("MissingPermission")
        get() {
            val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: return null
            return devices
                .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
                .map { BluetoothConnection(it) }
                .toTypedArray()
        }
}
