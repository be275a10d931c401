/*
 * Function object switched by kind. Kind 0 takes a String, clears MainActivity.firstRun and posts
 * MessageRunnable kind 6 with it on the UI thread. Other kinds format collection elements.
 */
package app.ui

import com.obrivik.app.MainActivity

class ValueFormatter(val kind: Int, val target: Any?) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val value = p1 as String

                val activity = target as MainActivity
                activity.firstRun = false
                // runOnUiThread returns Unit, so kind 0 yields Unit.
                activity.runOnUiThread(MessageRunnable(activity, 6, value))
            }
            // element formatter for a collection's string form
            else -> if (p1 === target) "(this Collection)" else p1.toString()
        }
    }
}
