package logging

import android.util.Log

/** The app's event log: each line carries its event code (FM-xxx). */
object EventLog {
    const val TAG = "PedidosApp"

    fun info(code: String, message: String) {
        Log.i(TAG, "[$code] $message")
    }

    fun error(code: String, message: String) {
        Log.e(TAG, "[$code] $message")
    }
}
