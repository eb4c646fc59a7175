package com.dordetra.animated_kanji_viewer

/**
 * File-private, so only code in this file can use it.
 */
private const val NA = "N/A"
