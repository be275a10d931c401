package app.crash

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.obrivik.app.App
import com.obrivik.app.MainActivity

/**
 * On an uncaught exception, schedules MainActivity to be started again a few seconds later and then
 * forwards the exception to the handler that was the default when this object was created.
 */
class CrashRestarter(val app: App) : Thread.UncaughtExceptionHandler {

    val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val restartIntent =
                PendingIntent.getActivity(
                    app,
                    0,
                    Intent(app, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    },
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                )

            (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000,
                restartIntent,
            )
        } catch (_: Exception) {
            // scheduling the restart failed; the previous handler still runs below
        } finally {
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
