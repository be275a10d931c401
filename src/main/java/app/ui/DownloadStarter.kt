/*
 * Hands WebView download requests to the system DownloadManager. Files are saved into the public
 * Downloads folder under a guessed name, the page's cookies are sent along, and a toast is shown.
 * URLs that are not network URLs are refused with a toast instead.
 */
package app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import com.obrivik.app.MainActivity

class DownloadStarter(val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        // The name is derived from Content-Disposition, the URL and the MIME type, so it is known
        // even for the refusal toast.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // Only http and https URLs pass, so blob: or data: URLs stop here.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(activity, "No se puede descargar: $fileName", Toast.LENGTH_SHORT).show()
            return
        }

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("Descargando archivo...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setMimeType(mimeType)
            // getCookie can return null, and the header is only added when cookies exist so that
            // downloads behind a login carry the session.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrBlank()) {
                addRequestHeader("Cookie", cookies)
            }
        }

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is ignored, and the toast only confirms queuing, not success.
        dm.enqueue(request)
        Toast.makeText(activity, "Descargando: $fileName", Toast.LENGTH_SHORT).show()
    }
}
