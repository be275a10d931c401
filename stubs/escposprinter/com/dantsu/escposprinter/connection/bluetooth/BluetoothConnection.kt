// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no package registry here serves.
// Written from the app's calls alone (BluetoothPrinterManager), with only the members it uses.
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.IOException
import java.util.UUID

/** An RFCOMM (serial port profile) connection to a paired printer. */
@SuppressLint("MissingPermission")
class BluetoothConnection(val device: BluetoothDevice) {

    private var socket: BluetoothSocket? = null

    fun connect(): BluetoothConnection {
        if (socket?.isConnected == true) return this
        try {
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID).also { it.connect() }
        } catch (e: Exception) {
            disconnect()
            throw EscPosConnectionException("No se pudo conectar con la impresora (${e.message})")
        }
        return this
    }

    fun write(bytes: ByteArray) {
        val s = socket ?: throw EscPosConnectionException("Impresora no conectada")
        try {
            s.outputStream.write(bytes)
            s.outputStream.flush()
        } catch (e: IOException) {
            throw EscPosConnectionException("Error al enviar a la impresora (${e.message})")
        }
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
        socket = null
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
