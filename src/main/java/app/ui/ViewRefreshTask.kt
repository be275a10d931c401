/*
 * Runnable that applies one UI change to MainActivity, chosen by kind. It can show the page and
 * hide the error screen, reveal the WebView unless an error is shown, clear contentShown, retry
 * after an error, report lost connectivity, or start the barcode scanner.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.obrivik.app.MainActivity
import com.obrivik.app.bridge.NativeBridge

class ViewRefreshTask(val activity: MainActivity, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                activity.contentShown = false
                // Also stops the pull-to-refresh spinner.
                activity.swipeRefresh.isRefreshing = false
                activity.webView.visibility = View.VISIBLE
                activity.errorContainer.visibility = View.GONE
            }

            1 -> {
                // The WebView is only revealed while no error screen is showing, so the error
                // stays on top.
                if (activity.errorContainer.visibility != View.VISIBLE) {
                    activity.webView.visibility = View.VISIBLE
                }
            }

            2 -> {
                activity.contentShown = false
            }

            // retry after an error: reload the current page, or load the start page when there is none
            3 -> {
                // The retry only acts while the error screen is visible, so repeated runs do
                // nothing.
                if (activity.errorContainer.visibility == View.VISIBLE) {
                    activity.errorContainer.visibility = View.GONE
                    activity.webView.visibility = View.VISIBLE
                    val url = activity.webView.url
                    // Reloading a blank or about:blank page would show nothing, so the start URL
                    // is loaded instead.
                    if (url.isNullOrBlank() || url == "about:blank") {
                        activity.loadIntentUrl(null)
                    } else {
                        activity.webView.reload()
                    }
                }
            }

            4 -> {
                // Before the first page has loaded a full error screen is shown, while later a
                // toast leaves the current page in place.
                if (activity.firstRun) {
                    activity.showError("Sin conexion a internet", "Verifica tu conexion e intenta nuevamente")
                } else {
                    Toast.makeText(activity, "Sin conexion a internet", Toast.LENGTH_LONG).show()
                }
            }

            else -> { NativeBridge.launchBarcodeScanner(activity) }
        }
    }
}
