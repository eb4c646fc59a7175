package com.dordetra.animated_kanji_viewer

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One dictionary entry; toString is the text that copy and share put out.
 */
@Entity(tableName = "kanji")
data class Kanji(
    @PrimaryKey val kanji: String,
    val onReadings: String,
    val kunReadings: String,
    val meanings: String
)
