package com.obrivik.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the manifest as the launcher does, or with a deep link. */
fun launch(url: String? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

/** Runs what the app posted to the main thread, until [done] holds or 10 s pass. */
fun awaitMain(done: () -> Boolean = { true }): Boolean {
    val end = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    return false
}
