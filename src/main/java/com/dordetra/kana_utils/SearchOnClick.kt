/*
 * Callback contract for starting a search from a clicked view with given text.
 */
package com.dordetra.kana_utils

import android.view.View

interface SearchOnClick {
    fun searchOnClick(view: View, textIn: String)
}
