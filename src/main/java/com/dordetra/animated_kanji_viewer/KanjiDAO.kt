/*
 * Room accessor that returns every kanji row whose kanji column equals the argument, or an empty
 * array when nothing matches.
 */
package com.dordetra.animated_kanji_viewer

import androidx.room.Dao
import androidx.room.Query

@Dao
interface KanjiDAO {
    @Query("""
        SELECT  *
        FROM    kanji
        WHERE   kanji = :kanji;
        """)
    fun getKanji(kanji: String): Array<Kanji>
}
