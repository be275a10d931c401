/*
 * Acts as the WebViewClient: it reports main-frame load start, finish and failure through the
 * three callbacks passed in, and decides for each navigation whether a URL stays in the WebView or
 * goes to another app. The loadFailed flag is reset by onPageStarted, set by onReceivedError and
 * checked by onPageFinished, so a failed load reports an error without a finish.
 */
package app.webview

import app.config.UrlRules

import app.tasks.ViewTask

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Handles WebViewClient lifecycle: page start/finish, errors, URL loading, and render process crashes.
 */
class PageNavigationClient(
    private val onPageStarted: () -> Unit,
    private val onPageFinished: () -> Unit,
    private val onError: (String) -> Unit
) : WebViewClient() {

    /** Rastrea si el ultimo intento de carga de pagina fallo */
    private var loadFailed = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // about:blank loads are ignored, so they neither reset loadFailed nor trigger the
        // callbacks.
        if (url != "about:blank") {
            loadFailed = false
            onPageStarted()
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // WebView still calls onPageFinished after a failed main-frame load; the flag stops that
        // from being reported as success.
        if (url != "about:blank" && !loadFailed) {
            onPageFinished()
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Sub-resource failures such as images are ignored; only the main document maps its error
        // code to a message.
        if (request.isForMainFrame) {
            loadFailed = true
            val desc = when (error.errorCode) {
                ERROR_CONNECT    -> "Error de conexion"
                ERROR_HOST_LOOKUP -> "No se pudo conectar al servidor"
                ERROR_TIMEOUT    -> "Tiempo de espera agotado"
                ERROR_IO         -> "Error de red"
                else             -> "Error al cargar la pagina"
            }
            onError(desc)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // cancel() aborts the load instead of proceeding despite the certificate error.
        handler.cancel()
        onError("Error de seguridad SSL")
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        view.post(ViewTask(13, view))
        // Returning true tells the system the app handled the renderer loss, so the app process is
        // not killed.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val host = request.url.host.orEmpty()

        // URLs con prefijo externo - siempre intercambio a sistema
        if (UrlRules.externalPrefixes.any { scheme -> url.startsWith(scheme) }) {
            openExternally(view, url)
            return true
        }

        val allowed = UrlRules.allowedHosts
        // Si el host coincide con uno permitido -> mantener en WebView
        if (allowed.any { d -> host == d || host.endsWith(".$d") }) {
            return false
        }

        // URL de dominio externo -> intercambio al navegador del sistema
        openExternally(view, url)
        return true
    }

    companion object {
        private fun openExternally(view: WebView, url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work when view.context is not an
                    // Activity. Any failure, such as no app handling the URL, shows a toast
                    // instead.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                view.context.startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(view.context, "No hay aplicacion para abrir el enlace", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
