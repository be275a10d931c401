/*
 * Tests SocketBridge, the AndroidSocket JavaScript interface, against a Node Socket.IO relay that
 * starts once per class on a free port. A second, plain Socket.IO client plays the other device
 * and queues every bridgeEvent it receives. Page-side effects are read from the WebView's last
 * evaluated JavaScript, after awaitMain runs the main looper until a condition holds. Requests
 * travel with a requestId. A reply with a matching id reaches the page as onBridgeResponse, and
 * other events reach it as BridgeHandler.onBridgeEvent.
 */
package com.obrivik.app

import com.obrivik.app.socket.SocketBridge
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The page's socket bridge against the relay stand-in (stubs/socket-server); a plain client plays the other device. */
@RunWith(RobolectricTestRunner::class)
class SocketBridgeTest {
    companion object {
        /**
         * Binding port 0 lets the OS choose a free port, and the socket is closed at once so the
         * relay can bind it.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val url = "http://127.0.0.1:$port"
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startRelay() {
            // Needs node on the PATH and a working directory at the project root. stderr is merged
            // so the readiness line comes from one stream.
            server = ProcessBuilder("node", "stubs/socket-server/server.js").redirectErrorStream(true)
                .apply { environment()["SOCKET_PORT"] = "$port" }.start()
            // Blocks until the relay's first output line, which must say it is listening, so no
            // test connects early.
            assertTrue(server.inputStream.bufferedReader().readLine().contains("listening"))
        }

        @AfterClass @JvmStatic
        fun stopRelay() = server.destroy()
    }

    private val activity = launch().get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidSocket") as SocketBridge
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * forceNew gives this client its own connection rather than a shared manager.
     */
    private val other: Socket = IO.socket(url, IO.Options().apply { forceNew = true }).apply {
        on("bridgeEvent") { received.add(it[0] as JSONObject) }
        connect()
    }

    /**
     * Disconnects both ends after each test, so no socket outlives its test.
     */
    @After
    fun close() { other.disconnect(); bridge.disconnect() }

    /**
     * Uses an empty string when no script has run yet, so the contains checks never see null.
     */
    private fun page() = shadowOf(activity.webView).lastEvaluatedJavascript ?: ""

    private fun connect() {
        // connectBridge returns true and toasts right away. The connection itself completes later,
        // so the check waits for both ends and for the page's onBridgeConnected.
        assertTrue(bridge.connectBridge(url))
        assertEquals("Socket.IO conectado", ShadowToast.getTextOfLatestToast())
        assertTrue(awaitMain { bridge.isConnected() && other.connected() && page().contains("onBridgeConnected") })
    }

    /**
     * Sends as the other device, using the same envelope of type, requestId and payload.
     */
    private fun reply(type: String, requestId: String, payload: String) =
        other.emit("bridgeEvent", JSONObject().put("type", type).put("requestId", requestId).put("payload", JSONObject(payload)))

    @Test
    fun requestReachesOtherDeviceAndItsReplyComesBackEventsBothWays() {
        connect()
        bridge.sendBridgeEvent("nuevoPedido", "{\"mesa\":4}", "cb-1")
        // The bridge adds its own requestId and source android to the page's type and payload.
        val request = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("nuevoPedido", request.getString("type"))
        assertEquals(4, request.getJSONObject("payload").getInt("mesa"))
        assertEquals("android", request.getString("source"))

        // A response carrying the request's id reaches the page as onBridgeResponse with the
        // page's callbackId cb-1.
        reply("response", request.getString("requestId"), "{\"ok\":true}")
        assertTrue(awaitMain { page().contains("onBridgeResponse") })
        assertTrue(page().contains("\"callbackId\":\"cb-1\"") && page().contains("ok"))

        // An event whose requestId matches no pending request goes to BridgeHandler.onBridgeEvent.
        reply("mesaLista", "r-9", "{\"mesa\":2}")
        assertTrue(awaitMain { page().contains("BridgeHandler.onBridgeEvent") && page().contains("mesaLista") })
        // respondToBridgeEvent sends a response with the given requestId back to the other device.
        bridge.respondToBridgeEvent("r-9", "{\"visto\":true}")
        val answer = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("response", answer.getString("type"))
        assertEquals("r-9", answer.getString("requestId"))

        bridge.disconnect()
        assertFalse(bridge.isConnected())
    }

    @Test
    fun connectingAgainClosesThePreviousSocket() {
        connect()
        // A second connect replaces the first socket, and exactly one eco reaches the other
        // device.
        connect()
        bridge.sendBridgeEvent("eco", "{}", "")
        assertEquals("eco", received.poll(10, TimeUnit.SECONDS)!!.getString("type"))
        // Sleeps, then drains the looper, so a late delivery of eco to the page would show before
        // the check.
        Thread.sleep(300)
        awaitMain()
        assertFalse(page().contains("eco"))
    }

    @Test
    fun replyToRequestWithoutCallbackIsAnEventAndNothingIsSentWhenNotConnected() {
        // Sent before connecting, this event never goes out: the first event the other device
        // polls is ping.
        bridge.sendBridgeEvent("antes", "{}", "cb-0")
        connect()
        bridge.sendBridgeEvent("ping", "{}", "")
        val ping = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("ping", ping.getString("type"))
        // The ping was sent with an empty callbackId, so its response has nothing to resolve and
        // reaches the page as a plain event carrying that requestId.
        reply("response", ping.getString("requestId"), "{}")
        assertTrue(awaitMain { page().contains("BridgeHandler.onBridgeEvent") && page().contains(ping.getString("requestId")) })
        bridge.disconnect()
        // After disconnect, sending is dropped, and nothing arrives within 300 ms.
        bridge.sendBridgeEvent("despues", "{}", "cb-2")
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    }
}
