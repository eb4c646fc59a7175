/*
 * Declares the callback that receives a newly chosen font size.
 */
package com.dordetra.notes.kanautils

interface FontSizeChangedListener {
    fun fontSizeChanged( newSize: Int )
}
