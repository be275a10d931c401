/*
 * Receives results from activity-result launchers and routes them by kind. Kind 0 passes a
 * file-chooser pick to the WebView's pending file callback. Kind 1 uses a camera-permission answer
 * to decide which chooser to launch. Any other kind hands a barcode scan to the page's script.
 */
package app.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import app.state.LoadingSource
import app.state.Tagged
import app.web.ValueListener
import com.obrivik.app.MainActivity
import com.journeyapps.barcodescanner.ScanIntentResult
import org.json.JSONObject

class ActivityResultCallback(val activity: MainActivity, val kind: Int) :
    androidx.activity.result.ActivityResultCallback<Any?>, ValueListener, LoadingSource, Tagged {

    override fun onActivityResult(result: Any?) {
        when (kind) {
            // file chooser result
            0 -> {
                // The cast throws if a launcher with a different result type is registered under
                // kind 0.
                val fpResult = result as ActivityResult

                val filePathCallback = activity.chromeClient.filePathCallback
                // With no pending callback the result is dropped and nothing is cleared.
                if (filePathCallback != null) {
                    if (fpResult.resultCode != Activity.RESULT_OK) {
                        filePathCallback.onReceiveValue(null)
                    } else {
                        // The Uri carried by the returned intent wins, and cameraPhotoUri is only
                        // the fallback when the intent has none.
                        val uri = fpResult.data?.data
                        if (uri != null) {
                            filePathCallback.onReceiveValue(arrayOf(uri))
                        } else {
                            val photoUri = activity.chromeClient.cameraPhotoUri
                            if (photoUri != null) {
                                filePathCallback.onReceiveValue(arrayOf(photoUri))
                            } else {
                                filePathCallback.onReceiveValue(null)
                            }
                        }
                    }
                    // The callback is consumed by one delivery, so clearing it keeps a later
                    // result from reaching the same callback.
                    activity.chromeClient.filePathCallback = null
                    return
                }
            }

            // camera permission result
            1 -> {
                val cameraGranted = result as Boolean
                if (cameraGranted) {
                    // The same pending params are used in both branches, and they are cleared
                    // afterwards whether or not permission was granted.
                    activity.chromeClient.launchFileChooserWithCamera(activity.chromeClient.pendingFileChooserParams)
                } else {
                    activity.chromeClient.launchFileChooserOnly(activity.chromeClient.pendingFileChooserParams)
                }
                activity.chromeClient.pendingFileChooserParams = null
                return
            }

            // barcode scan result, handed to the page
            else -> {
                val scanResult = result as ScanIntentResult

                val contents = scanResult.contents
                if (contents != null) {
                    // JSONObject.quote yields a double-quoted, escaped literal, e.g. a"b becomes
                    // "a\"b", so the scanned text cannot break out of the script string.
                    val jsText = JSONObject.quote(contents)
                    // A missing format name reaches the page as "UNKNOWN".
                    val jsFormat = JSONObject.quote(scanResult.formatName ?: "UNKNOWN")
                    // The typeof guard makes this a no-op on pages that define no
                    // onBarcodeScanned, and the null callback discards the script's result.
                    activity.webView.evaluateJavascript(
                        "if(typeof onBarcodeScanned==='function'){onBarcodeScanned($jsText,$jsFormat)}", null
                    )
                }
                return
            }
        }
    }

    /**
     * Loading state is reported straight from activity.contentShown.
     */
    override fun isLoading(): Boolean = activity.contentShown
}
