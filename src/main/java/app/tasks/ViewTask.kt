package app.tasks

import android.app.Activity
import android.webkit.WebView

/** Posted when the WebView's renderer was killed: that WebView can't be used again, so its activity is recreated. */
class ViewTask(val kind: Int, val view: WebView) : Runnable {

    override fun run() {
        (view.context as? Activity)?.recreate()
    }
}
