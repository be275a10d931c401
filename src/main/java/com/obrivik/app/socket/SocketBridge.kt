/*
 * Links JavaScript in a WebView to a Socket.IO connection. The page calls the JavascriptInterface
 * methods to connect, emit bridgeEvent messages and answer server requests, and server traffic
 * returns as calls to window.BridgeHandler functions. sendBridgeEvent records a requestId to
 * callbackId entry when the page wants a reply. When a bridgeEvent arrives with that requestId,
 * the entry is removed and the payload goes to onBridgeResponse; any other incoming event goes to
 * onBridgeEvent. connectBridge must run before sending, and disconnect drops every pending
 * callback.
 */
package com.obrivik.app.socket

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import bridge.PendingRequest
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bridge entre el WebView y Socket.IO nativo.
 *
 * Protocolo de eventos:
 *   Cliente → Servidor : socket.emit("bridgeEvent", {type, requestId, payload, source})
 *   Servidor → Cliente : socket.on("bridgeEvent",   {type, requestId, payload, source})
 *
 * source siempre es "android".
 */
class SocketBridge(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * Null until connectBridge succeeds and again after disconnect; the send methods do nothing
     * while it is null or not connected.
     */
    private var socket: Socket? = null
    private val gson = Gson()

    /** requestId → callback pendiente de respuesta */
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    // ── Main-thread helper ────────────────────────────────────────────────────

    private fun sendToWebView(method: String, data: Map<String, Any>) {
        // Socket.IO listeners and JavascriptInterface calls do not run on the WebView's thread, so
        // the evaluation is posted to it.
        webView.post {
            // The map becomes a JavaScript object literal inside the call, e.g.
            // onBridgeConnected({"status":"connected","data":"abc"}), and nothing runs if
            // BridgeHandler is not defined yet.
            val json = gson.toJson(data)
            webView.evaluateJavascript(
                "window.BridgeHandler && window.BridgeHandler.$method($json);",
                null
            )
        }
    }

    // ── Setup de listeners ────────────────────────────────────────────────────

    private fun setupListeners(s: Socket) {
        s.on(Socket.EVENT_CONNECT) {
            sendToWebView("onBridgeConnected", mapOf(
                "status" to "connected",
                "data"   to (s.id() ?: "")
            ))
        }

        s.on(Socket.EVENT_DISCONNECT) {
            sendToWebView("onBridgeConnected", mapOf(
                "status" to "disconnected",
                "data"   to ""
            ))
        }

        // ── Respuesta / evento entrante ─
        s.on("bridgeEvent") { args ->
            if (args.isEmpty()) return@on
            try {
                // A non-JSONObject argument or a missing type or payload throws, and the catch
                // below then drops the message.
                val msg       = args[0] as org.json.JSONObject
                val type      = msg.getString("type")
                // optString gives "" when requestId is absent, and that is turned into null.
                val requestId = msg.optString("requestId").takeIf { it.isNotEmpty() }
                val payload   = msg.getJSONObject("payload")

                // Only ids recorded by sendBridgeEvent count as responses. A server-initiated
                // request keeps its requestId in onBridgeEvent so the page can answer it through
                // respondToBridgeEvent.
                if (requestId != null && pendingRequests.containsKey(requestId)) {
                    val cb = pendingRequests.remove(requestId)!!.callbackId
                    // The payload is passed as a JSON string, not an object, so the page has to
                    // parse it.
                    sendToWebView("onBridgeResponse", mapOf(
                        "callbackId" to cb,
                        "data"       to payload.toString()
                    ))
                } else {
                    sendToWebView("onBridgeEvent", mapOf(
                        "type"      to type,
                        "payload"   to payload.toString(),
                        "requestId" to (requestId ?: "")
                    ))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ── @JavascriptInterface ──────────────────────────────────────────────────

    /**
     * Conecta usando socket.io-client.
     */
    @JavascriptInterface
    fun connectBridge(serverUrl: String): Boolean {
        return try {
            // Any previous socket is torn down first, so repeated calls never leave two sockets
            // active.
            disconnect()
            val opts = IO.Options().apply {
                forceNew           = true
                // Reconnects every 2000 ms for at most 10 attempts.
                reconnection       = true
                reconnectionDelay  = 2000
                reconnectionAttempts = 10
            }
            val s = IO.socket(serverUrl, opts)
            setupListeners(s)
            s.connect()
            socket = s
            // This toast appears once connect() has started; the real connected state arrives
            // later through onBridgeConnected, so true only means the socket was created.
            android.widget.Toast.makeText(context, "Socket.IO conectado", android.widget.Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            android.widget.Toast.makeText(context, "Socket.IO no pudo conectar", android.widget.Toast.LENGTH_SHORT).show()
            false
        }
    }

    @JavascriptInterface
    fun disconnect() {
        // Listeners are removed before disconnecting, so this disconnect sends no "disconnected"
        // notice to the page.
        socket?.off()
        socket?.disconnect()
        socket = null
        pendingRequests.clear()
    }

    @JavascriptInterface
    fun isConnected(): Boolean = socket?.connected() == true

    /**
     * Emite la respuesta a un request como bridgeEvent de tipo "response".
     *
     * @param requestId  ID del request original
     * @param jsonResponse  JSON de la respuesta
     */
    @JavascriptInterface
    fun respondToBridgeEvent(requestId: String, jsonResponse: String) {
        // The response is dropped without notice when there is no connected socket.
        val s = socket?.takeIf { it.connected() } ?: return
        try {
            val msg = org.json.JSONObject().apply {
                put("type",      "response")
                put("requestId", requestId)
                // jsonResponse must be JSON object text; anything else throws, is caught, and
                // nothing is emitted.
                put("payload",   org.json.JSONObject(jsonResponse))
                put("source",    "android")
            }
            s.emit("bridgeEvent", msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @param eventType    tipo del evento
     * @param jsonPayload  JSON con los datos del evento
     * @param callbackId   no vacío = esperar respuesta; vacío = sin respuesta
     */
    @JavascriptInterface
    fun sendBridgeEvent(eventType: String, jsonPayload: String, callbackId: String) {
        val s = socket?.takeIf { it.connected() } ?: return
        try {
            // Every call gets a fresh id, even without a callback, so the server always receives a
            // requestId.
            val requestId = UUID.randomUUID().toString()

            if (callbackId.isNotEmpty()) {
                // Once 100 callbacks are waiting, all of them are discarded, and their later
                // replies arrive through onBridgeEvent instead.
                if (pendingRequests.size >= 100) pendingRequests.clear()
                pendingRequests[requestId] = PendingRequest(callbackId)
            }

            val msg = org.json.JSONObject().apply {
                put("type",      eventType)
                put("requestId", requestId)
                put("payload",   org.json.JSONObject(jsonPayload))
                put("source",    "android")
            }
            s.emit("bridgeEvent", msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
