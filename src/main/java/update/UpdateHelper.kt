/*
 * Runs a flexible in-app update through Google Play, driven by AppUpdateInfo that callers fetch
 * and pass in. onUpdateInfo registers an install listener, logs the offered version and opens the
 * update flow. The listener completes the update once the download finishes. onResumeUpdateInfo
 * completes an update that is already downloaded whenever it is handed fresh info. The manager
 * field is mutable, and StartTest swaps in FakeAppUpdateManager before any info arrives.
 */
package update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import logging.EventLog

/** Flexible in-app update through Google Play: started on create, completed once it is downloaded. */
class UpdateHelper(private val activity: Activity) {

    /**
     * StartTest replaces this with FakeAppUpdateManager before feeding info in.
     */
    var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    var updateChecked = false
    /**
     * Holds the last listener registered by onUpdateInfo, and stays null until one is registered.
     */
    var installListener: InstallStateUpdatedListener? = null

    fun onUpdateInfo(info: AppUpdateInfo) {
        // Returns early unless an update is available and Play allows the flexible type, so
        // nothing is registered or started otherwise.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE ||
            !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate()
        }
        installListener = listener
        // Registered before the flow starts, so download state changes after the user accepts
        // reach it.
        appUpdateManager.registerListener(listener)
        EventLog.info("FM-U01", "Actualizacion disponible — ${info.availableVersionCode()}")
        // REQUEST_UPDATE is the request code that the flow's result comes back with to the
        // activity.
        appUpdateManager.startUpdateFlowForResult(
            info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_UPDATE)
    }

    fun onResumeUpdateInfo(info: AppUpdateInfo) {
        // Checks only the install status, so it works whether or not a listener is still
        // registered.
        if (info.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate()
    }

    companion object {
        const val REQUEST_UPDATE = 500
    }
}
