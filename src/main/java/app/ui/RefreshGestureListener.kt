package app.ui

import android.view.MotionEvent
import android.view.View
import com.obrivik.app.MainActivity

// Pull-to-refresh is only allowed when the gesture starts near the top and the page is scrolled to its top.
class RefreshGestureListener(val activity: MainActivity, val refreshZoneHeight: Int) : View.OnTouchListener {
    override fun onTouch(
        v: View?,
        event: MotionEvent
    ): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val nearTop = event.y < refreshZoneHeight
                val atTop = activity.webView.scrollY == 0
                activity.swipeRefresh.isEnabled = nearTop && atTop
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                activity.swipeRefresh.isEnabled = true
            }
        }
        return false
    }
}
