/*
 * Robolectric tests that call the activity's WebViewClient and WebChromeClient callbacks directly
 * and check what the app does in response. The areas covered are link routing, error screens,
 * renderer loss, progress, file uploads with camera permission, JavaScript dialogs, geolocation,
 * console logging and downloads. All fields are built from one launched activity when the test
 * instance is constructed. Helpers fake the WebView's request, error and chooser inputs and then
 * feed back activity results or button presses. Many steps idle the main looper, so work the app
 * posts has run before the assertions.
 */
package com.obrivik.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrivik.comandero.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    /**
     * The controller is kept because the renderer test recreates the activity, and
     * controller.get() then returns the new instance.
     */
    private val controller = launch()
    private val activity = controller.get()
    /**
     * The shadow exposes the client the activity installed on its WebView, so the test can call it
     * without loading pages.
     */
    private val web = shadowOf(activity.webView)
    private val nav = web.webViewClient
    private val chrome = activity.chromeClient

    /**
     * Only the URL and the main-frame flag vary; every fake request is a non-redirect GET with a
     * gesture and no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Earlier started intents are cleared so a leftover one can't match. The assertion ties the
     * result to its effect: true must coincide with an ACTION_VIEW intent for exactly this URL.
     * For example, tel:5551234 must both return true and start VIEW with data tel:5551234.
     */
    private fun opensOutside(url: String): Boolean {
        shadowOf(activity).clearNextStartedActivities()
        val overridden = nav.shouldOverrideUrlLoading(activity.webView, request(url))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(overridden, started?.action == Intent.ACTION_VIEW && started.data.toString() == url)
        return overridden
    }

    /**
     * Title and message are joined with " / " so one string comparison checks both.
     */
    private fun errorShown() = activity.findViewById<TextView>(R.id.errorTitle)!!.text.toString() + " / " +
        activity.findViewById<TextView>(R.id.errorMessage)!!.text

    @Test
    fun allowedHostsStayInsideExternalSchemesAndOtherHostsOpenOutside() {
        assertFalse(opensOutside("https://pedidos.example/menu"))
        // A subdomain stays inside while notpedidos.example goes out, so the host match must
        // respect the dot boundary, not a bare suffix.
        assertFalse(opensOutside("https://api.pedidos.example/x"))
        assertTrue(opensOutside("https://notpedidos.example/"))
        assertTrue(opensOutside("tel:5551234"))
        assertTrue(opensOutside("mailto:a@b.example"))
    }

    @Test
    fun mainFrameAndSslErrorsShowTheErrorScreenSubresourceErrorsDoNot() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The same error on a subresource (mainFrame false) must leave the error container hidden;
        // only the main-frame call below shows it.
        nav.onReceivedError(activity.webView, request("https://pedidos.example/img.png", false), error)
        assertEquals(View.GONE, activity.errorContainer.visibility)
        nav.onReceivedError(activity.webView, request("https://pedidos.example/app"), error)
        assertEquals("No se pudo cargar la pagina / No se pudo conectar al servidor", errorShown())

        // The handler is built through Shadow so the test can ask whether cancel was called, that
        // is, whether the load was refused rather than continued.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        nav.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://pedidos.example"))
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertEquals("No se pudo cargar la pagina / Error de seguridad SSL", errorShown())
    }

    @Test
    fun rendererGoneOrCrashedRecreatesProgressFollowsAndFinishStopsSpinner() {
        // Both a crash and a renderer killed without crashing must be reported as handled and must
        // lead to a new activity.
        for (crashed in listOf(false, true)) {
            val before = controller.get()
            val gone = object : RenderProcessGoneDetail() {
                override fun didCrash() = crashed
                override fun rendererPriorityAtExit() = 0
            }
            // The client comes from before's WebView because after the first pass the nav field
            // belongs to an activity that no longer exists.
            assertTrue(shadowOf(before.webView).webViewClient.onRenderProcessGone(before.webView, gone))
            // The recreation is posted, so the looper must run before the identity check.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get() !== before)
        }

        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
        // 40 shows the bar at 40; 100 hides it.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, bar.progress); assertEquals(View.VISIBLE, bar.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)

        nav.onPageStarted(activity.webView, "https://pedidos.example/app", null)
        assertTrue(activity.swipeRefresh.isRefreshing)
        // Finishing a page stops the refresh spinner and clears firstRun.
        nav.onPageFinished(activity.webView, "https://pedidos.example/app")
        assertFalse(activity.swipeRefresh.isRefreshing)
        assertFalse(activity.firstRun)
    }

    /**
     * Only the accept types vary between tests; the rest is fixed so the app's choice depends on
     * the types alone.
     */
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * picked starts as an empty array, not null, so the later assertNull proves the page was
     * handed null on cancel.
     */
    private var picked: Array<Uri>? = arrayOf()
    private val pageCallback = ValueCallback<Array<Uri>> { picked = it }

    /**
     * This takes the intent the activity started for a result and delivers code and data as if the
     * user had returned from it. The chooser is returned for inspection.
     */
    private fun chooserResult(code: Int, data: Intent?): Intent {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, code, data)
        return chooser
    }

    @Test
    fun imageUploadAsksCameraPermissionOffersCameraAndHandsPhotoPickOrCancelToPage() {
        // An empty accept type is treated as an image upload, so camera permission is requested
        // first.
        chrome.onShowFileChooser(activity.webView, pageCallback, Params(arrayOf("")))
        val ask = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        val withCamera = chooserResult(Activity.RESULT_OK, null)
        // With the camera allowed, the chooser carries one extra initial intent. A RESULT_OK with
        // no data hands the page a single URI from the app's file provider, the camera output.
        assertEquals(1, withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        assertEquals("com.obrivik.comandero.fileprovider", picked!!.single().authority)

        // With the permission already held, no request is made and the chooser opens at once; a
        // picked file's URI is passed through unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(activity.webView, pageCallback, Params(arrayOf("image/*")))
        val file = Uri.parse("content://media/1")
        assertEquals(Intent.ACTION_CHOOSER, chooserResult(Activity.RESULT_OK, Intent().setData(file)).action)
        assertArrayEquals(arrayOf(file), picked)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(activity.webView, pageCallback, Params(arrayOf("image/png")))
        val again = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED: the chooser then has no initial intents, and a cancel gives the
        // page null.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(-1))
        assertNull(chooserResult(Activity.RESULT_CANCELED, null).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertNull(picked)
    }

    @Test
    fun documentUploadOpensChooserWithoutCamera() {
        chrome.onShowFileChooser(activity.webView, pageCallback, Params(arrayOf("application/pdf")))
        assertNull(shadowOf(activity).lastRequestedPermission)
        val chooser = chooserResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/2")))
        // The document picker's inner intent takes the page's accept type as its MIME type.
        assertEquals("application/pdf", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
        assertEquals("content://docs/2", picked!!.single().toString())
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The looper is idled after the click so handlers the dialog posts have answered the page
     * before the assertions.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun jsAlertConfirmAndPromptAnswerThePage() {
        var answered: JsResult? = null
        val receiver = JsResult.ResultReceiver { answered = it }
        val alert = JsResult(receiver)
        chrome.onJsAlert(activity.webView, "u", "Hola", alert)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Positive on an alert must confirm the same JsResult the page passed in.
        assertTrue(answered === alert && alert.result)

        val confirm = JsResult(receiver)
        chrome.onJsConfirm(activity.webView, "u", "¿Seguro?", confirm)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        val prompt = JsPromptResult(receiver)
        // The prompt's default value must prefill the field, and the edited text, not the default,
        // is returned to the page.
        chrome.onJsPrompt(activity.webView, "u", "Nombre", "Ana", prompt)
        val d = dialog()
        assertEquals("Ana", findEdit(d).text.toString())
        findEdit(d).setText("Luis")
        d.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Luis", prompt.stringResult)
    }

    private fun findEdit(d: AlertDialog): EditText = editIn(d.window!!.decorView)!!

    @Test
    fun geolocationGrantedWhenPermissionHeldElseAsked() {
        var granted: Boolean? = null
        // granted starts null, so assertEquals(false) proves the callback was actually called with
        // a refusal.
        val cb = GeolocationPermissions.Callback { _, allow, _ -> granted = allow }
        chrome.onGeolocationPermissionsShowPrompt("https://pedidos.example", cb)
        // Without location permission the origin is refused at once and the permission is
        // requested; once it is held, the same call grants it.
        assertEquals(false, granted)
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://pedidos.example", cb)
        assertEquals(true, granted)
    }

    @Test
    fun consoleErrorIsReportedWithFileAndLine() {
        chrome.onConsoleMessage(ConsoleMessage("x is undefined", "https://pedidos.example/js/app.js", 42, ConsoleMessage.MessageLevel.ERROR))
        // The source URL is shortened to its last segment plus line number (app.js:42) and tagged
        // [FM-J01]. The log is awaited through awaitMain, not read at once.
        assertTrue(awaitMain { ShadowLog.getLogs().any { it.msg == "[FM-J01] JS (app.js:42): x is undefined" } })
    }

    @Test
    fun downloadIsQueuedWithCookiesAndToast() {
        // The cookie is set first so the queued download request can be checked for it as a Cookie
        // header.
        CookieManager.getInstance().setCookie("https://pedidos.example", "sid=abc")
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "https://pedidos.example/files/ticket.pdf", "ua", null, "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=abc") })
        // The saved file name comes from the URL's last segment, ticket.pdf, under the Download
        // directory.
        assertTrue(req.destination.toString().endsWith("/Download/ticket.pdf"))
        assertEquals("Descargando: ticket.pdf", ShadowToast.getTextOfLatestToast())
        // A blob: URL can't be queued; the user gets a toast instead.
        shadowOf(activity.webView).downloadListener.onDownloadStart("blob:https://pedidos.example/9f1c", "ua", null, "application/pdf", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se puede descargar"))
    }
}

/**
 * Depth-first search of the view tree; returns the first EditText found, or null if none.
 */
private fun editIn(v: View): EditText? = when (v) {
    is EditText -> v
    is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editIn(v.getChildAt(it)) }
    else -> null
}
