/*
 * Runnable that shows its string value as a long toast on the given activity when run.
 */
package app.ui

import android.widget.Toast
import com.obrivik.app.MainActivity

class MessageRunnable(val activity: MainActivity, val kind: Int, val value: String) : Runnable {

    override fun run() {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
    }
}
