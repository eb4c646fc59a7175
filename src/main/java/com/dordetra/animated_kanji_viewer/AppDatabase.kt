/*
 * Room database with a single Kanji table at schema version 1, reached through its KanjiDAO.
 */
package com.dordetra.animated_kanji_viewer

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities=[Kanji::class], version=1, exportSchema=true)
abstract class AppDatabase : RoomDatabase() {
  abstract fun getKanjiDAO(): KanjiDAO
}
