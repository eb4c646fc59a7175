/*
 * Single-character regexes for Japanese script, symbol and printable-ASCII ranges, plus an
 * extension that collects every match of a regex in a text as a list of strings.
 */
package com.dordetra.kana_utils

import kotlin.text.Regex

val fullWidthHiraganaRegex = Regex("[\u3041-\u309F]")
val fullWidthKatakanaRegex = Regex("[\u30A0-\u30FF]")
val kanjiRegex = Regex("[\u3400-\u4DB5\u4E00-\u9FCB\uF900-\uFA6A]")
val radicalsRegex = Regex("[\u2E80-\u2fd5]")
val halfWidthKatakanaRegex = Regex("[\uff71-\uff9d]")
val fullWidthAlphaNumRegex = Regex("[\uff01-\uff5e]")
// CJK symbols and punctuation
val japSymbolsRegex = Regex("[\u3001-\u303f]")
val miscSymbolsRegex = Regex("[\u31F0-\u31FF\u3220-\u3243\u3280-\u32FE\u3300-\u337F]")
// Printable ASCII
val asciiCharsRegex = Regex("[ -~]")


/**
 * Matches come back in text order; with the single-character classes above each element is one
 * character, and text without matches gives an empty list.
 */
fun Regex.extractToList(textIn: String): List<String> =
    this.findAll(textIn).map() {it.value}.toList()
