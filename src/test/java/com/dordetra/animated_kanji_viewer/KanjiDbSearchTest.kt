/*
 * Checks KanjiDbSearch against the bundled database under Robolectric, through the singleton built
 * from the test application.
 */
package com.dordetra.animated_kanji_viewer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KanjiDbSearchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val search get() = KanjiDbSearch.getInstance(app)

    @Test
    fun getKanjiInGivesEachKanjiOnceWithItsEntryOrNull() {
        // 日 appears twice but is listed once, and の is dropped because it is not a kanji.
        val found = search.getKanjiIn("日本の日語")
        assertEquals(listOf("日", "本", "語"), found.map { it.first })
        assertEquals("ホン", found[1].second!!.onReadings)
        // 語 has no entry in the bundled database, so its pair carries null.
        assertNull(found[2].second)
    }

    @Test
    fun kanjiToHtmlMarksMissingKanjiAndShowsNoEntryForOtherText() {
        val page = search.kanjiToHtml(app, "語山")
        assertTrue(page.contains("<b>語</b>: not found"))
        // 5c71 is 山's code point in lowercase hex, and it names the image file.
        assertTrue(page.contains("<img src=\"images/5c71.png\"/><h1>山</h1>"))
        assertFalse(search.kanjiToHtml(app, "abc かな").contains("<p>"))
    }
}
