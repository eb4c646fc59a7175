/*
 * Robolectric's setup takes the activity through create, start and resume before anything is read,
 * so the printed page is the one loaded at startup.
 */
package com.dordetra.animated_kanji_viewer

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs MainActivity under Robolectric as a user opening the app would, or with -Dtext
 * as another app sharing that text, and prints the search window's text and the WebView's HTML.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // Passed as a JVM system property. Without it, the launcher intent is used.
        val text = System.getProperty("text")
        val intent = if (text == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("Search window: " + MainActivity.visibleSearchWindow.getText())
        // The HTML comes from the shadow's record of the last loadDataWithBaseURL call, not from
        // any rendering.
        println(shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadDataWithBaseURL.data)
    }
}
