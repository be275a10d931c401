/*
 * Runs the app's main screen: a single full-screen WebView wrapped with native error handling,
 * pull-to-refresh, deep links and lifecycle housekeeping. onCreate wires the views, a connectivity
 * listener, the WebView settings, clients and JavaScript bridges. It then loads the intent's URL,
 * the last saved URL or the built-in start page, or shows a native error panel when offline.
 * showError and retryConnection switch between the error panel and the WebView, and contentShown
 * records which one is up so the pull-to-refresh check can read it. onPause stores sessionStorage
 * and the current URL, which the document-start script and loadIntentUrl read back on the next
 * start.
 */
package com.obrivik.app

import android.content.Intent
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.obrivik.app.bridge.NativeBridge
import com.obrivik.app.socket.SocketBridge
import com.obrivik.comandero.R
import com.journeyapps.barcodescanner.ScanContract
import app.config.UrlRules
import app.ui.ActivityResultCallback
import app.ui.DownloadStarter
import app.ui.RefreshGestureListener
import app.webview.FileChooserChromeClient
import app.webview.PageNavigationClient
import connectivity.ConnectivityHelper
import logging.EventLog
import update.UpdateHelper

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading these lateinit views before setContentView runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var errorContainer: View
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    /** Mantiene el WiFi activo mientras la app está visible. */
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * True until the first page-finished callback or the 5-second timeout clears it. While true it
     * keeps the system splash visible, and it is also what lets the page-start callback show the
     * refresh spinner, so only the first load shows it.
     */
    var firstRun = true
    /**
     * False while the error panel replaces the WebView; the child-scroll-up callback then reports
     * true, which blocks the pull-to-refresh gesture.
     */
    var contentShown = true

    private lateinit var connectivityHelper: ConnectivityHelper
    lateinit var chromeClient: FileChooserChromeClient

    /**
     * Launchers must be registered as fields because registerForActivityResult has to run before
     * the activity reaches STARTED. The file and permission launchers are handed to
     * FileChooserChromeClient in onCreate.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        ActivityResultCallback(this, 1).onActivityResult(granted)
    }

    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResultCallback(this, 0).onActivityResult(result)
    }

    val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        ActivityResultCallback(this, 2).onActivityResult(result)
    }

    private lateinit var nativeBridge: NativeBridge
    private lateinit var socketBridge: SocketBridge
    lateinit var updateHelper: UpdateHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash del sistema, se mantiene mientras firstRun sea true
        val splashScreen = installSplashScreen()

        // installSplashScreen has to be called before super.onCreate, which is why it comes first.
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The condition is polled on every frame, so the splash disappears as soon as firstRun
        // turns false.
        splashScreen.setKeepOnScreenCondition { firstRun }

        // Forzar cierre del splash a los 5 segundos máximo
        window.decorView.postDelayed({ firstRun = false }, 5000L)

        // Keeps the display awake the whole time this activity is in the foreground, not only
        // during loading.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        webView           = findViewById(R.id.webView)
        progressBar       = findViewById(R.id.progressBar)
        swipeRefresh      = findViewById(R.id.swipeRefresh)
        errorContainer    = findViewById(R.id.errorContainer)
        findViewById<ImageView>(R.id.errorIcon)
        errorTitle        = findViewById(R.id.errorTitle)
        errorMessage      = findViewById(R.id.errorMessage)

        findViewById<Button>(R.id.retryButton).setOnClickListener {
            retryConnection()
        }

        // WebView con margen lateral y padding de las barras del sistema
        val rootLayout = findViewById<FrameLayout>(R.id.rootLayout)
        // Because the decor no longer fits system windows, the root pads itself by the status and
        // navigation bar heights and adds an 8dp side margin. For example, at density 2.75 each
        // margin is 22 px. Returning the insets unconsumed lets child views see them as well.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val dp = view.context.resources.displayMetrics.density
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, systemBars.top, 0, systemBars.bottom)
            val lp = view.layoutParams as FrameLayout.LayoutParams
            lp.setMargins((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
            view.layoutParams = lp
            insets
        }

        // ── ConnectivityHelper — FM-N01 / FM-N02 ─────────────────────────────
        connectivityHelper = ConnectivityHelper(this).also { h ->
            h.listener = object : ConnectivityHelper.Listener {
                // Network callbacks arrive off the main thread, so view changes are posted to the
                // UI thread.
                override fun onDesconectado(tipo: String?) {
                    runOnUiThread {
                        EventLog.error("FM-N01", "Sin internet — mostrando error")
                        showError("Sin conexion a internet",
                            "Verifica tu conexion e intenta nuevamente")
                    }
                }
                // Only logs; the page is not reloaded on reconnection, so the user still has to
                // tap retry.
                override fun onConectado(tipo: String?) {
                    runOnUiThread {
                        EventLog.info("FM-N02", "Internet restaurado — tipo=$tipo")
                    }
                }
            }
        }
        // Requiring both INTERNET and VALIDATED means a network without working internet access
        // never counts as connected.
        val netRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        // Registered once here and unregistered in onDestroy.
        connectivityHelper.connectivityManager.registerNetworkCallback(
            netRequest,
            connectivityHelper.networkCallback
        )
        // ──────────────────────────────────────────────────────────────────────

        // ── WebView Settings ──────────────────────────────────────────────────
        webView.settings.apply {
            javaScriptEnabled               = true
            domStorageEnabled               = true
            databaseEnabled                 = true
            cacheMode                       = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            loadWithOverviewMode            = true
            useWideViewPort                 = true
            mixedContentMode                = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportZoom(true)
            builtInZoomControls             = true
            displayZoomControls             = false
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess                 = true
            allowContentAccess              = true
        }
        // User agent con la versión de la app ("1.0" si no se puede leer)
        val versionName = try {
            webView.context.packageManager
                .getPackageInfo(webView.context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
        // Appends a suffix to the default user agent rather than replacing it, so the server still
        // sees the normal WebView string.
        webView.settings.userAgentString = webView.settings.userAgentString +
            " PedidosApp/$versionName"
        // CookieManager con cookies de terceros habilitadas
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // FADE → indicador fino que aparece solo al scrollar
        webView.isScrollbarFadingEnabled = true
        // INSIDE_OVERLAY → las barras son overlays, no roban ancho
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // NEVER → sin efecto de overscroll al llegar al final
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // With waivedWhenNotVisible set to true, the renderer loses its bound priority while the
        // WebView is hidden.
        webView.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_BOUND, true)

        // ── DOCUMENT_START_SCRIPT — restaurar sessionStorage ANTES de que cargue la página
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Restores the sessionStorage backup that onPause writes into localStorage, before any
            // page script runs, on every origin ("*"). A backup older than 86400000 ms (24 h) is
            // ignored, and a missing timestamp parses as 0, so it counts as stale. Only keys that
            // are still absent are filled in, so values already present are never overwritten.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                """
                (function(){try{
                    var raw=localStorage.getItem('__fm_ss_bk__');
                    if(!raw)return;
                    var ts=parseInt(localStorage.getItem('__fm_ss_ts__')||'0');
                    if(Date.now()-ts>86400000)return;
                    var bk=JSON.parse(raw);
                    Object.keys(bk).forEach(function(k){
                        if(sessionStorage.getItem(k)===null)sessionStorage.setItem(k,bk[k]);
                    });
                }catch(e){}})();
                """.trimIndent(),
                setOf("*")
            )
        }

        // Receives the progress bar and both launchers, so file-chooser and permission requests
        // coming from the page return through the launcher callbacks above.
        chromeClient = FileChooserChromeClient(
            this,
            progressBar,
            filePickerLauncher,
            permissionLauncher
        )
        // The first callback shows the spinner only during the initial load. The second clears
        // firstRun, which releases the splash, and always stops the spinner, including after a
        // pull-to-refresh. The third receives a description and swaps in the native error panel.
        webView.webViewClient   = PageNavigationClient(
            { if (firstRun) { swipeRefresh.isRefreshing = true } },
            {
                firstRun = false
                swipeRefresh.isRefreshing = false
                EventLog.info("FM-W03", "Pagina cargada — ${webView.url?.take(80)}")
            },
            { desc ->
                EventLog.error("FM-W01", "Error web: $desc")
                showError("No se pudo cargar la pagina", desc)
            }
        )
        webView.webChromeClient = chromeClient
        webView.setDownloadListener(DownloadStarter(this))

        // Bridge + Socket JS
        nativeBridge = NativeBridge(this)
        socketBridge = SocketBridge(this, webView)
        // The same NativeBridge instance is exposed under two JavaScript names, so both names
        // share its state.
        webView.addJavascriptInterface(nativeBridge, "NativeBridge")
        webView.addJavascriptInterface(nativeBridge, "java")
        webView.addJavascriptInterface(socketBridge,  "AndroidSocket")

        // ── Pull-to-refresh ───────────────────────────────────────────────────
        // Color primario de la app
        swipeRefresh.setColorSchemeColors(getColor(R.color.primary))

        // Indica al SwipeRefreshLayout si el contenido aún puede desplazarse hacia arriba
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            !contentShown || webView.scrollY > 0
        }

        // Distancia de activación de ~20mm
        val densityDpi = resources.displayMetrics.densityDpi
        // Converts 20 mm to pixels: dpi times 20/25.4 inches. At 420 dpi this gives 330.7,
        // truncated to 330 px.
        swipeRefresh.setDistanceToTriggerSync((densityDpi * (20 / 25.4f)).toInt())

        // Zona de activación de 50dp para el gesto de recarga
        val pullZonePx = (50 * resources.displayMetrics.density).toInt()
        // 50dp in pixels, for example 150 px at density 3.0, passed to the touch listener as the
        // pull zone.
        webView.setOnTouchListener(RefreshGestureListener(this, pullZonePx))

        // The spinner started by this gesture is stopped by the page-finished callback or by
        // showError.
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // Botón Back
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Walks back through the WebView history first and closes the activity only at the
            // first page.
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack()
                else finish()
            }
        })

        // ── Update Check ──────────────────────────────────────────────────────
        updateHelper = UpdateHelper(this)
        // Runs an update query on every creation; onResume runs its own query once, guarded by
        // updateChecked.
        updateHelper.appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            updateHelper.onUpdateInfo(info)
        }

        EventLog.info("FM-A01", "App iniciada — ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}")

        // ── Load initial URL ──────────────────────────────────────────────────
        if (connectivityHelper.isConnected()) {
            // When offline, nothing is loaded, so the WebView URL stays blank and retryConnection
            // later loads the start page.
            loadIntentUrl(intent)
        } else {
            EventLog.error("FM-N01", "Sin internet al abrir app")
            showError("Sin conexion a internet", "Verifica tu conexion e intenta nuevamente")
        }
    }

    /**
     * Picks the URL in priority order. An intent whose data URL passes isAllowedUrl loads that
     * URL. Any other non-null intent restores last_url if it is non-blank and allowed, otherwise
     * the start page. A null intent, which is how retryConnection calls it, always loads the start
     * page. A disallowed deep link therefore falls back to the saved page, not to an error.
     */
    fun loadIntentUrl(intent: Intent?) {
        val dataStr = intent?.takeIf { it.data != null }?.data?.toString()
        when {
            dataStr != null && isAllowedUrl(dataStr) -> webView.loadUrl(dataStr)
            intent != null -> {
                val saved = getSharedPreferences("fm_prefs", MODE_PRIVATE).getString("last_url", null)
                val restore = saved?.takeIf { !it.isBlank() && isAllowedUrl(it) } ?: "https://pedidos.example/app"
                webView.loadUrl(restore)
            }
            else -> webView.loadUrl("https://pedidos.example/app")
        }
    }

    // ── Deep link entrante ────────────────────────────────────────────────────
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return the latest deep link.
        setIntent(intent)
        // An intent without data, or with a host that fails isAllowedUrl, leaves the current page
        // untouched.
        val dataStr = intent.data?.toString() ?: return
        if (isAllowedUrl(dataStr)) {
            webView.loadUrl(dataStr)
        }
    }

    // ── Reconexión: si hay internet recarga, si no muestra el error ──────────
    private fun retryConnection() {
        // Reloads the current page if one exists. A blank or about:blank URL means nothing ever
        // loaded, such as after an offline launch, so the start page is loaded instead.
        if (connectivityHelper.isConnected()) {
            errorContainer.visibility = View.GONE
            webView.visibility        = View.VISIBLE
            contentShown              = true
            val url = webView.url
            if (url.isNullOrBlank() || url == "about:blank") {
                loadIntentUrl(null)
            } else {
                webView.reload()
            }
        } else {
            showError("Sin conexion a internet", "Verifica tu conexion e intenta nuevamente")
        }
    }

    // ── Mostrar error nativo ──────────────────────────────────────────────────
    fun showError(title: String, message: String) {
        // Clearing contentShown also disables pull-to-refresh until retryConnection succeeds.
        contentShown = false
        errorContainer.visibility = View.VISIBLE
        webView.visibility        = View.GONE
        errorTitle.text           = title
        errorMessage.text         = message
        swipeRefresh.isRefreshing = false
    }

    private fun isAllowedUrl(url: String): Boolean {
        // URLs without a host, such as relative or mailto strings, are rejected.
        val host = Uri.parse(url).host ?: return false
        // Host permitido o subdominio de un host permitido
        val allowed = UrlRules.allowedHosts
        // Accepts an exact host or a subdomain at a dot boundary. If the list holds example.org,
        // then shop.example.org passes, but badexample.org fails because it lacks the leading dot.
        return allowed.any { host == it || host.endsWith(".$it") }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onPause() {
        // FM-A03: liberar WifiLock
        EventLog.info("FM-A03", "onPause — WifiLock releasing")
        // Releases the lock and drops the reference, so onResume builds a fresh lock each time.
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
        webView.onPause()
        // Guardar sessionStorage en localStorage (persiste entre sesiones de WebView)
        webView.evaluateJavascript(
            "(function(){try{var b={};for(var i=0;i<sessionStorage.length;i++){var k=sessionStorage.key(i);b[k]=sessionStorage.getItem(k);}localStorage.setItem('__fm_ss_bk__',JSON.stringify(b));localStorage.setItem('__fm_ss_ts__',Date.now().toString());}catch(e){}})();",
            null
        )
        // Saves only a real page URL, so a blank WebView never overwrites a good last_url.
        val currentUrl = webView.url
        if (!currentUrl.isNullOrEmpty() && !currentUrl.isBlank() && currentUrl != "about:blank") {
            getSharedPreferences("fm_prefs", MODE_PRIVATE).edit().putString("last_url", currentUrl).apply()
        }
        // Writes in-memory cookies to persistent storage so the session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        webView.onResume()

        // ── Check de actualizaciones — una sola vez (updateChecked) ──
        if (!updateHelper.updateChecked) {
            // The flag is set before the asynchronous result arrives, so repeated resumes never
            // queue a second listener. It lives in the UpdateHelper created in onCreate, so it
            // resets when the activity is recreated.
            updateHelper.updateChecked = true
            updateHelper.appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                updateHelper.onResumeUpdateInfo(info)
            }
        }

        // FM-A02: adquirir WifiLock mientras la app esté visible
        if (wifiLock == null) {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pedidos_wifi_lock")
        }
        // Acquires only when the lock is not already held, which keeps the acquire and release
        // calls balanced with onPause.
        if (wifiLock?.isHeld == false) wifiLock?.acquire()
        EventLog.info("FM-A02", "onResume — WifiLock acquired=${wifiLock?.isHeld}")
        // FM-S04: reconectar el socket si se desconectó
        webView.evaluateJavascript(
            "try{if(window.socketIndex&&!window.socketIndex.connected){" +
            "window.socketIndex.connect();" +
            "window.NativeBridge&&window.NativeBridge.logEvent('FM-S04','Socket reconectado en onResume');" +
            "}}catch(e){}",
            null
        )
    }

    /**
     * Tears down the external registrations before destroying the WebView that the bridges were
     * attached to.
     */
    override fun onDestroy() {
        // Desregistrar listener de actualización flexible
        val installListener = updateHelper.installListener
        if (installListener != null) {
            updateHelper.appUpdateManager.unregisterListener(installListener)
        }
        // Desregistrar networkCallback para no hacer leak
        try {
            // unregisterNetworkCallback throws IllegalArgumentException when the callback is not
            // registered; that case is swallowed.
            connectivityHelper.connectivityManager
                .unregisterNetworkCallback(connectivityHelper.networkCallback)
        } catch (e: IllegalArgumentException) {
        }
        // Desconectar Socket limpiamente del servidor
        if (::socketBridge.isInitialized) socketBridge.disconnect()
        webView.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results requested through the older requestPermissions path are forwarded to
        // the bridge. The isInitialized guard covers a result arriving before onCreate has built
        // the bridge.
        if (::nativeBridge.isInitialized) nativeBridge.onPermissionResult(requestCode, grantResults)
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
