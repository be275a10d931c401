/*
 * Robolectric tests of app start and the MainActivity lifecycle. They cover the start URL, the
 * user agent suffix and the three JavaScript interfaces, and deep-link host filtering with the
 * saved last page as fallback. They also cover the offline error screen and retry,
 * NetworkStateCallback events, pull-to-refresh limits and back navigation, and CrashRestarter's
 * restart alarm. The flexible update path runs through FakeAppUpdateManager, and further tests
 * check what pause, resume and destroy do to the saved URL, the Wi-Fi lock, the page socket and
 * the network callback. Fallback cases are set up by writing last_url into the fm_prefs
 * preferences directly.
 */
package com.obrivik.app

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.crash.CrashRestarter
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.obrivik.app.bridge.NativeBridge
import com.obrivik.app.socket.SocketBridge
import com.obrivik.comandero.R
import network.NetworkStateCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Returns the error title only while the error screen is visible, so null means no error is
     * shown.
     */
    private fun errorTitle(a: MainActivity) =
        if (a.errorContainer.visibility == View.VISIBLE) a.findViewById<TextView>(R.id.errorTitle).text.toString() else null

    @Test
    fun startLoadsStartPageWithBridgesAndKeepsSplashUntilLoaded() {
        // The manifest names App as the Application, and its onCreate already installed
        // CrashRestarter.
        assertTrue(app is App)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashRestarter)
        val a = launch().get()
        val web = shadowOf(a.webView)
        assertEquals("https://pedidos.example/app", web.lastLoadedUrl)
        assertTrue(a.webView.settings.userAgentString.endsWith(" PedidosApp/1.0"))
        assertTrue(web.getJavascriptInterface("NativeBridge") is NativeBridge)
        // One NativeBridge object is registered under both names, NativeBridge and java.
        assertSame(web.getJavascriptInterface("NativeBridge"), web.getJavascriptInterface("java"))
        assertTrue(web.getJavascriptInterface("AndroidSocket") is SocketBridge)
        // firstRun stays true until the first page finishes loading, and onPageFinished clears it.
        assertTrue(a.firstRun)
        web.webViewClient.onPageFinished(a.webView, "https://pedidos.example/app")
        assertFalse(a.firstRun)
    }

    @Test
    fun deepLinkOfAllowedHostOrSubdomainIsLoadedOtherHostFallsBackToSavedPage() {
        // A subdomain of an allowed host is accepted as a deep link.
        assertEquals("https://m.pedidos.example/orden/7", shadowOf(launch("https://m.pedidos.example/orden/7").get().webView).lastLoadedUrl)
        app.getSharedPreferences("fm_prefs", 0).edit().putString("last_url", "https://pedidos.example/mesa/3").commit()
        // The check uses the URL's host, so an allowed name in the path does not pass. The saved
        // last_url on an allowed host is loaded instead.
        assertEquals("https://pedidos.example/mesa/3", shadowOf(launch("https://evil.example/pedidos.example").get().webView).lastLoadedUrl)
        // A saved URL on a foreign host is ignored as well, so the default start page loads.
        app.getSharedPreferences("fm_prefs", 0).edit().putString("last_url", "https://otro.example/").commit()
        assertEquals("https://pedidos.example/app", shadowOf(launch().get().webView).lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsErrorAndRetryReloadsOnceOnline() {
        // Keeps the real active network so it can be restored later.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = launch().get()
        assertEquals("Sin conexion a internet", errorTitle(a))
        // No load is attempted while offline.
        assertNull(shadowOf(a.webView).lastLoadedUrl)
        val retry = a.findViewById<Button>(R.id.retryButton)
        retry.performClick()
        // A retry while still offline keeps the error.
        assertEquals("Sin conexion a internet", errorTitle(a))
        shadowOf(cm).setActiveNetworkInfo(online)
        // A retry once online hides the error, shows the WebView and loads the start page.
        retry.performClick()
        assertNull(errorTitle(a))
        assertEquals(View.VISIBLE, a.webView.visibility)
        assertEquals("https://pedidos.example/app", shadowOf(a.webView).lastLoadedUrl)
    }

    @Test
    fun networkLostShowsErrorAndRegainedIsLogged() {
        val a = launch().get()
        // The activity registered exactly one network callback, and it must be a
        // NetworkStateCallback.
        val callback = shadowOf(cm).networkCallbacks.single() as NetworkStateCallback
        // onLost shows the offline error, and onAvailable afterwards logs an FM-N02 line.
        callback.onLost(ShadowNetwork.newInstance(1))
        assertEquals("Sin conexion a internet", errorTitle(a))
        callback.onAvailable(ShadowNetwork.newInstance(1))
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().any { it.msg.startsWith("[FM-N02]") })
    }

    @Test
    fun newIntentLoadsAllowedDeepLinkAndIgnoresOthers() {
        val c = launch()
        // onNewIntent loads an allowed deep link in the existing WebView and ignores a foreign
        // host, so the page stays as it was.
        c.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://pedidos.example/p/1")))
        assertEquals("https://pedidos.example/p/1", shadowOf(c.get().webView).lastLoadedUrl)
        c.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://otro.example/p/2")))
        assertEquals("https://pedidos.example/p/1", shadowOf(c.get().webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshOnlyFromTopZoneAndBackLeavesWhenNoHistory() {
        val a = launch().get()
        val touch = shadowOf(a.webView).onTouchListener
        // A touch down at y=5000, far from the top, disables pull-to-refresh. A touch at y=5
        // enables it.
        touch.onTouch(a.webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 5000f, 0))
        assertFalse(a.swipeRefresh.isEnabled)
        touch.onTouch(a.webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 5f, 0))
        assertTrue(a.swipeRefresh.isEnabled)
        // The refresh listener is private in SwipeRefreshLayout, so reflection reads it to trigger
        // a refresh without a gesture.
        val refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java
            .getDeclaredField("mListener").apply { isAccessible = true }
            .get(a.swipeRefresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        assertEquals(1, shadowOf(a.webView).reloadInvocations)
        // canChildScrollUp follows the WebView's scroll position: when scrolled down, the pull is
        // blocked.
        a.webView.scrollTo(0, 300)
        assertTrue(a.swipeRefresh.canChildScrollUp())
        a.webView.scrollTo(0, 0)
        // After an error and a retry, with the WebView back at the top, the pull is allowed again.
        a.showError("Sin conexion a internet", "")
        a.findViewById<Button>(R.id.retryButton).performClick()
        assertFalse(a.swipeRefresh.canChildScrollUp())
        // Back goes back in history when the WebView can, and otherwise finishes the activity.
        shadowOf(a.webView).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.webView).goBackInvocations)
        shadowOf(a.webView).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun uncaughtExceptionSchedulesRestartThenCallsPreviousHandler() {
        // CrashRestarter captures the default handler when it is constructed. This lambda is set
        // just before construction and the app's handler is restored right after, so the restarter
        // chains to the lambda.
        var previous: Throwable? = null
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        val restarter = CrashRestarter(app as App)
        Thread.setDefaultUncaughtExceptionHandler(installed)
        val boom = RuntimeException("boom")
        // One crash must schedule exactly one alarm about 3000 ms ahead on the elapsed-realtime
        // clock, within 50 ms, whose PendingIntent starts MainActivity. The previous handler then
        // receives the same throwable.
        restarter.uncaughtException(Thread.currentThread(), boom)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(3000.0, (alarm.triggerAtMs - android.os.SystemClock.elapsedRealtime()).toDouble(), 50.0)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertSame(boom, previous)
    }

    @Test
    fun flexibleUpdateStartsOnCreateListenerDroppedOnDestroyDownloadCompletedOnResume() {
        val first = launch()
        // The fake replaces the real manager before any info is delivered, and it offers version 2
        // with the flexible type allowed.
        val fake = FakeAppUpdateManager(first.get())
        first.get().updateHelper.appUpdateManager = fake
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        // Feeding the fake's info into onUpdateInfo opens the confirmation dialog.
        fake.appUpdateInfo.addOnSuccessListener { first.get().updateHelper.onUpdateInfo(it) }
        awaitMain()
        assertTrue(fake.isConfirmationDialogVisible)
        fake.userAcceptsUpdate(); fake.downloadStarts()
        // With the first activity destroyed, the download finishing does not reach completeUpdate,
        // so the install splash stays hidden.
        first.pause().stop().destroy()
        fake.downloadCompletes()
        assertFalse(fake.isInstallSplashScreenVisible)

        val second = launch()
        // The second activity gets the same fake, and updateChecked is reset, so its resume path
        // completes the update that is already downloaded.
        second.get().updateHelper.apply { appUpdateManager = fake; updateChecked = false }
        second.pause().resume()
        awaitMain()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun pauseSavesUrlAndReleasesWifiLockResumeTakesItDestroyUnregisters() {
        val c = launch()
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // One Wi-Fi lock is held while resumed. Pause releases it and stores the current URL as
        // last_url.
        assertEquals(1, wifi.activeLockCount)
        c.pause()
        assertEquals(0, wifi.activeLockCount)
        assertEquals("https://pedidos.example/app", app.getSharedPreferences("fm_prefs", 0).getString("last_url", null))
        c.resume()
        assertEquals(1, wifi.activeLockCount)
        // Resume takes the lock again and has the page reconnect its socket through
        // socketIndex.connect().
        assertTrue(shadowOf(c.get().webView).lastEvaluatedJavascript.contains("socketIndex.connect()"))
        // Destroy unregisters the network callback.
        c.pause().stop().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
