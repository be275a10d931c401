package com.obrivik.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obrivik.comandero.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsStartPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://pedidos.example/app", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" PedidosApp/1.0"))
    }
}
