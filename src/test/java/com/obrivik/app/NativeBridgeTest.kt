/*
 * Robolectric tests that call the NativeBridge object, which MainActivity registers as a
 * JavaScript interface, directly. Each test checks the Android side effects: device info,
 * orientation toggling, Bluetooth permissions and adapter state, printer choice through a dialog,
 * the exact ESC/POS bytes written to the printer socket, the FCM token, push notifications,
 * vibration and sound, barcode scanning and outgoing intents. The shadows of the application,
 * activity, WebView, adapter and devices record each request, and the assertions read those
 * records back.
 */
package com.obrivik.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.media.RingtoneManager
import android.os.VibratorManager
import androidx.appcompat.app.AlertDialog
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.google.firebase.messaging.RemoteMessage
import com.obrivik.app.bridge.NativeBridge
import com.obrivik.app.fcm.FCMService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = launch().get()
    /**
     * Taken from the WebView's registered interfaces, so tests use the same instance the page
     * calls.
     */
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("NativeBridge") as NativeBridge
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Pops the next activity started on the application that has not been checked yet, so
     * consecutive calls follow start order.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun deviceInfoAndOrientationToggle() {
        assertEquals("android", bridge.getPlatform())
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", bridge.getDeviceModel())
        assertEquals("Android ${Build.VERSION.RELEASE}", bridge.getAndroidVersion())
        // Matches the app version that also ends the user agent in StartTest.
        assertEquals("1.0", bridge.getAppVersion())
        assertTrue(bridge.isAppInstalled())
        // Each call flips the orientation: from the launched state the first flip gives portrait
        // and the second gives landscape.
        bridge.switchScreenOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        bridge.switchScreenOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    /**
     * Answers the activity's latest permission request, which must use request code 3, with the
     * same result for both requested permissions. -1 is PERMISSION_DENIED and 0 is
     * PERMISSION_GRANTED.
     */
    private fun answerPermissions(granted: Int) {
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(3, ask.requestCode)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(granted, granted))
    }

    @Test
    fun bluetoothPermissionsAreAskedAndStatusFollowsTheAdapter() {
        // requestPermissions returns 0 and leaves a request pending for answerPermissions.
        assertEquals(0, bridge.requestPermissions())
        answerPermissions(-1)
        // With the permissions denied, OnBT reports 0.
        assertEquals(0, bridge.OnBT())
        answerPermissions(0)
        shadowOf(adapter).setEnabled(false)
        // With permissions granted but the adapter off, OnBT still returns 0 and asks the user to
        // enable Bluetooth.
        assertEquals(0, bridge.OnBT())
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        shadowOf(adapter).setEnabled(true)
        // With the adapter on, OnBT returns 1 and starts discovery.
        assertEquals(1, bridge.OnBT())
        assertTrue(adapter.isDiscovering)
        assertEquals(1, bridge.estatusBluetooth())
        // getStatusBT is checked only after CONNECT and SCAN are granted on the application
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(1, bridge.getStatusBT())
    }

    /**
     * Bonds two devices, a printer and a headset, with different BluetoothClass codes. It then
     * checks that the chooser lists only one entry and that picking it makes syncPrinter return 1.
     */
    private fun pairPrinter(): android.bluetooth.BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("PT-210")
        // BluetoothClass has no public int constructor, so reflection builds it.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0x0680)))
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0x0404)))
        shadowOf(adapter).setBondedDevices(setOf(printer, headset))
        bridge.requestPermissions()
        // syncPrinter returns 0 while its chooser is open and nothing has been picked.
        assertEquals(0, bridge.syncPrinter())
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, chooser.listView.adapter.count)
        // Clicking position 0 picks the only listed device.
        chooser.listView.performItemClick(null, 0, 0)
        assertEquals(1, bridge.syncPrinter())
        return printer
    }

    @Test
    fun pickedPrinterGetsTheTicketAsEscPosBytes() {
        // The socket is created before printing, so its output sink can be read after printImage
        // writes the ticket through it.
        val socket = pairPrinter().createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)
        // In the markup, [C] and [L] set alignment, [R] right-aligns the rest of the line and <b>
        // marks bold text.
        assertEquals("IMPRESION EXITOSA", bridge.printImage("[C]<b>MESA 4</b>\n[L]1 Taco[R]\$20"))
        val sink = shadowOf(socket).outputStreamSink
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        // The left text "1 Taco" (6 chars), 23 spaces and "$20" (3 chars) fill one 32-character
        // line.
        val expected = byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 16) +
            byteArrayOf(0x1B, 0x61, 1, 0x1B, 0x45, 1) + "MESA 4".toByteArray() + byteArrayOf(0x1B, 0x45, 0, 0x1B, 0x45, 0, 10) +
            byteArrayOf(0x1B, 0x61, 0) + ("1 Taco" + " ".repeat(23) + "\$20").toByteArray() + byteArrayOf(0x1B, 0x45, 0, 10) +
            byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 1)
        // Compares every byte, so any change in command order, padding or feed fails the test.
        assertArrayEquals(expected, bytes)
    }

    @Test
    fun printFailsWithoutPrinterOrConnectionOrWithBadTicket() {
        // Before any printer is picked, printImage returns an error string rather than throwing.
        assertEquals("IMPRESORA NO DISPONIBLE: Impresora no sincronizada. Llama syncPrinter primero.", bridge.printImage("x"))
        val printer = pairPrinter()
        // Closing the socket the shadow will hand out makes the bridge's connection attempt fail.
        printer.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID).close()
        assertTrue(bridge.printImage("x").startsWith("IMPRESORA NO DISPONIBLE: No se pudo conectar con la impresora"))
        // each print closes its socket: Robolectric hands out a fresh one after reset()
        ShadowBluetoothDevice.reset()
        // An unclosed tag is rejected with its own message.
        assertTrue(bridge.printImage("[L]<b sin cerrar").startsWith("IMPRESORA NO DISPONIBLE: Etiqueta sin cerrar"))
        ShadowBluetoothDevice.reset()
        // A character outside the printable set is rejected.
        assertTrue(bridge.printImage("[L]Pedido ☕").startsWith("IMPRESORA NO DISPONIBLE: Caracteres no imprimibles"))
    }

    @Test
    fun notificationsTokenPermissionAndVibration() {
        // The token passed to FCMService.onNewToken is the one getFCMToken later returns.
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("token-123")
        assertEquals("token-123", bridge.getFCMToken())
        bridge.requestNotificationPermission()
        // The notification permission uses request code 1001, which is separate from code 3 for
        // Bluetooth.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The shadow player can only prepare a source that has registered media info, here 500 ms
        // for the default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(500, 0))
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the player the bridge creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        bridge.alertNewOrder()
        // The pattern starts at once, vibrates 300 ms, pauses 200 ms and vibrates 300 ms again.
        assertArrayEquals(longArrayOf(0L, 300L, 200L, 300L), vibrator.pattern)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        bridge.vibrate(450)
        assertEquals(450L, vibrator.milliseconds)
    }

    @Test
    fun scanResultGoesToThePageAndCancelDoesNothing() {
        // The scan runs as an activity for a result, and the result is delivered back through the
        // activity.
        bridge.scanBarcode()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "7501031311309").putExtra("SCAN_RESULT_FORMAT", "EAN_13"))
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        // The scanned text and its format reach the page as one onBarcodeScanned call.
        assertTrue(js.contains("onBarcodeScanned(\"7501031311309\",\"EAN_13\")"))
        bridge.scanBarcode()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancel evaluates no script, so the last evaluated string is still the same object.
        assertTrue(js === shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun whatsAppShareCallToastAndLog() {
        bridge.openWhatsApp("5215512345678", "Pedido #7 listo")
        // The message is URL-encoded: each space becomes %20 and # becomes %23.
        assertEquals("https://wa.me/5215512345678?text=Pedido%20%237%20listo", started().data.toString())
        bridge.shareText("Mi pedido")
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps an inner intent that carries the text as EXTRA_TEXT.
        assertEquals("Mi pedido", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.call("5551234")
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5551234", it.data.toString()) }
        bridge.showToast("Hola")
        assertEquals("Hola", ShadowToast.getTextOfLatestToast())
        bridge.logEvent("FM-P01", "pagado")
        // The logged line has EventLog's [code] message form.
        assertTrue(ShadowLog.getLogs().any { it.msg == "[FM-P01] pagado" })
    }

    @Test
    fun pushMessageWithBodyPostsNotificationWithoutBodyNone() {
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A data message without a body posts no notification.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("title", "sin cuerpo").build())
        assertEquals(0, manager.allNotifications.size)
        // With a body present, exactly one notification is posted on FCMService's channel, titled
        // Comandero, with the body as its text.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("body", "Nuevo pedido #8").build())
        val posted = manager.allNotifications.single()
        assertEquals(FCMService.CHANNEL_ID, posted.channelId)
        assertEquals("Comandero", posted.extras.getString("android.title"))
        assertEquals("Nuevo pedido #8", posted.extras.getString("android.text"))
    }
}
