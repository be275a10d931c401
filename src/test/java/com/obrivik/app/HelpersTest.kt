/*
 * Robolectric tests for small helpers: the numbered kinds of ViewRefreshTask acting on
 * MainActivity views, the two modes of ValueFormatter, StateBundleProvider, BinarySearch results
 * and the collection helpers. Each test reads state back from the activity, its shadows, the
 * latest toast or a return value.
 */
package com.obrivik.app

import android.view.View
import app.collections.collectionSizeOrDefault
import app.collections.listOf
import app.collections.throwIndexOverflow
import app.ui.ValueFormatter
import app.ui.ViewRefreshTask
import app.util.BinarySearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import savedstate.StateBundleProvider

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * JUnit creates a new instance per test method, so each test gets a freshly set-up
     * MainActivity.
     */
    private val activity = launch().get()

    @Test
    fun viewRefreshTaskKinds() {
        // Puts the activity into its offline error state, so later kinds have an error to hide or
        // repeat.
        activity.showError("Sin conexion a internet", "x")
        ViewRefreshTask(activity, 1).run()
        assertEquals(View.GONE, activity.webView.visibility)
        // Kind 3 hides the error screen and reloads the WebView exactly once.
        ViewRefreshTask(activity, 3).run()
        assertEquals(View.GONE, activity.errorContainer.visibility)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        activity.showError("e", "m"); activity.swipeRefresh.isRefreshing = true
        // Kind 0 shows the WebView and clears both the refresh spinner and contentShown.
        ViewRefreshTask(activity, 0).run()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing || activity.contentShown)
        activity.contentShown = true
        // Kind 2 resets contentShown to false.
        ViewRefreshTask(activity, 2).run()
        assertFalse(activity.contentShown)
        // While firstRun is true, kind 4 shows the error screen. With firstRun false, the same
        // kind toasts the offline title instead.
        ViewRefreshTask(activity, 4).run()
        assertEquals(View.VISIBLE, activity.errorContainer.visibility)
        activity.firstRun = false
        ViewRefreshTask(activity, 4).run()
        assertEquals("Sin conexion a internet", ShadowToast.getTextOfLatestToast())
        // Kind 5 starts the zxing scan intent for a result.
        ViewRefreshTask(activity, 5).run()
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun valueFormatterReleasesSplashWithMessageOrFormatsElements() {
        // Kind 0, built with the activity, ends the splash by clearing firstRun and toasts the
        // given text.
        ValueFormatter(0, activity).invoke("Bienvenido")
        assertFalse(activity.firstRun)
        assertEquals("Bienvenido", ShadowToast.getTextOfLatestToast())
        val list = mutableListOf<Any?>()
        // Kind 1 formats one element of a collection's string form: the collection itself prints
        // as (this Collection), and anything else prints by toString.
        assertEquals("(this Collection)", ValueFormatter(1, list).invoke(list))
        assertEquals("7", ValueFormatter(1, list).invoke(7))
    }

    @Test
    fun stateBundleProviders() {
        // After construction with the registry, a Restarter provider is registered, and its bundle
        // holds an empty classes_to_restore list.
        StateBundleProvider(activity.savedStateRegistry)
        val restarter = activity.savedStateRegistry.getSavedStateProvider("androidx.savedstate.Restarter")!!
        assertEquals(arrayListOf<String>(), restarter.saveState().getStringArrayList("classes_to_restore"))
        // Built from the activity, the provider saves an empty bundle.
        assertTrue(StateBundleProvider(activity).saveState().isEmpty)
    }

    @Test
    fun binarySearchFindsOrGivesInsertionPoint() {
        val ints = intArrayOf(1, 3, 5, 9)
        // Results follow the java.util.Arrays convention: a hit gives its index, and a miss gives
        // -(insertion point) - 1. 6 falls between 5 and 9 at index 3, giving -4, and an empty
        // array gives -1.
        assertEquals(2, BinarySearch.binarySearchInts(4, 5, ints))
        assertEquals(-4, BinarySearch.binarySearchInts(4, 6, ints))
        assertEquals(-1, BinarySearch.binarySearchInts(0, 6, BinarySearch.EMPTY_INTS))
        val longs = longArrayOf(10, 20, 30)
        // 10 is found at index 0. 31 lies past all three longs, so its insertion point is 3,
        // giving -4.
        assertEquals(0, BinarySearch.binarySearchLongs(longs, 3, 10))
        assertEquals(-4, BinarySearch.binarySearchLongs(longs, 3, 31))
    }

    @Test
    fun collectionsHelpers() {
        // The imported listOf hides the stdlib one, so the stdlib version is spelled out for
        // comparison. With no arguments the helper gives an empty list, and with arguments an
        // equal list that includes null.
        assertEquals(emptyList<Any?>(), listOf())
        assertEquals(kotlin.collections.listOf(1, "a", null), listOf(1, "a", null))
        assertEquals(3, listOf(1, 2, 3).collectionSizeOrDefault())
        // An Iterable that is not a Collection gets the default size 10.
        assertEquals(10, Iterable { kotlin.collections.listOf(1).iterator() }.collectionSizeOrDefault())
        // throwIndexOverflow throws with exactly this message.
        assertEquals("Index overflow has happened.", runCatching { throwIndexOverflow() }.exceptionOrNull()!!.message)
    }
}
