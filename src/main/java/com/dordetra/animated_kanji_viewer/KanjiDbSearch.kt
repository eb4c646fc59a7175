/*
 * Looks up kanji in a prebuilt Room database copied from the app's assets and renders the results
 * as one HTML page. getInstance lazily makes a single process-wide instance that owns the DAO.
 * getKanjiIn extracts the kanji from the text and fetches each entry, and kanjiToHtml turns that
 * list into the page.
 */
package com.dordetra.animated_kanji_viewer

import android.content.Context
import androidx.room.Room

import com.dordetra.kana_utils.extractToList
import com.dordetra.kana_utils.kanjiRegex

class KanjiDbSearch private constructor(appContext: Context) {
    // MainActivity queries on the main thread, so main-thread queries are allowed.
    private val kanjiDAO = Room.databaseBuilder(appContext, AppDatabase::class.java, "kanji.db")
        .createFromAsset("kanji.db")
        .allowMainThreadQueries()
        .build()
        .getKanjiDAO()

    /**
     * Each distinct kanji of textIn, in order, with its entry or null when the database has none.
     */
    fun getKanjiIn(textIn: String): List<Pair<String, Kanji?>> =
        kanjiRegex.extractToList(textIn).distinct().map { it to kanjiDAO.getKanji(it).firstOrNull() }

    /**
     * One page with an entry per kanji of textIn. Images are relative to the WebView's base URL,
     * file:///android_asset/www/images, so images/<code point>.png is assets/www/images/.
     */
    fun kanjiToHtml(context: Context, textIn: String): String = buildString {
        append("<html><body style=\"color:${context.getString(R.string.html_text_color)}\">")
        // Characters that are not kanji never reach this loop, so text with no kanji gives a body
        // with no entries at all.
        getKanjiIn(textIn).forEach { (char, kanji) ->
            if (kanji == null)
                append("<p><b>$char</b>: not found</p>")
            else
                append("<div><img src=\"images/${"%x".format(char.codePointAt(0))}.png\"/>" +
                    "<h1>$char</h1><p>On: ${kanji.onReadings}</p><p>Kun: ${kanji.kunReadings}</p>" +
                    "<p>${kanji.meanings}</p></div>")
        }
        append("</body></html>")
    }

    companion object {
        /**
         * Volatile makes the instance written under the lock visible to the unlocked first check
         * on other threads.
         */
        @Volatile
        private var instance: KanjiDbSearch? = null

        fun getInstance(appContext: Context): KanjiDbSearch =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two threads that both passed the first check
                // still open the database only once.
                instance ?: KanjiDbSearch(appContext).also { instance = it }
            }
    }
}
