package com.obrivik.app

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric: App and MainActivity from the manifest, with the deep link of
 * -Durl=... when given, and prints what the screen then shows. Not a test: surefire runs it only by name
 * (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = launch(System.getProperty("url")?.takeIf { it.isNotBlank() }).get()
        val web = shadowOf(activity.webView)
        if (activity.errorContainer.visibility == View.VISIBLE) {
            println("Pantalla de error: ${activity.findViewById<android.widget.TextView>(com.obrivik.comandero.R.id.errorTitle)?.text}" +
                " — ${activity.findViewById<android.widget.TextView>(com.obrivik.comandero.R.id.errorMessage)?.text}")
        } else {
            println("WebView cargó: ${web.lastLoadedUrl}")
        }
        println("User agent: ...${activity.webView.settings.userAgentString.takeLast(20)}")
        println("Interfaces JS: " + listOf("NativeBridge", "java", "AndroidSocket")
            .filter { web.getJavascriptInterface(it) != null }.joinToString())
    }
}
