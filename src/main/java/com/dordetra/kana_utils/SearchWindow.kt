/*
 * A compound view that inflates its own layout into itself. The button passes the field's text,
 * read at click time, to the SearchOnClick set last, and setText and getText work on that same
 * field.
 */
package com.dordetra.kana_utils

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.dordetra.animated_kanji_viewer.R

/**
 * A text field with a search button that hands the field's text to a SearchOnClick.
 */
class SearchWindow(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val editText: EditText

    init {
        inflate(context, R.layout.search_window, this)
        editText = findViewById(R.id.search_window_ET)
    }

    fun setSearchOnClick(listener: SearchOnClick) =
        findViewById<Button>(R.id.search_window_BTN).setOnClickListener {
            listener.searchOnClick(it, getText())
        }

    fun setText(text: String) = editText.setText(text)

    fun getText(): String = editText.text.toString()
}
