/*
 * Shows a dialog whose slider picks a font size within a given range and, on Apply, passes that
 * size to a listener. The slider works on a 0 to 100 percentage scale, and the two private helpers
 * convert between that scale and sizes. The size text view holds the current choice, and Apply
 * reads it back.
 */
package com.dordetra.notes.kanautils

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dordetra.animated_kanji_viewer.R

/**
 * Gives the size's percentage position in the range, computed in floating point: 20 in 8..32 gives
 * 12 / 24 * 100 = 50.
 */
private fun toScale( n: Int, range: IntRange ): Float =
    n.minus( range.first ).toFloat().div( range.endInclusive - range.first ).times( 100.0F )

/**
 * Inverse of toScale: progress 50 in 8..32 gives 0.5 * 24 + 8 = 20.
 */
private fun fromScale( n: Int, range: IntRange ): Float =
    n.div( 100.0F ).times( range.endInclusive - range.first ).plus( range.first )

fun Activity.selectFontSize(
        listener: FontSizeChangedListener,
        currentValue: Int,
        minMaxSize: IntRange
): Boolean {
    val selectView = layoutInflater.inflate( R.layout.font_size_sel, null )
    val builder = AlertDialog.Builder( this )
    builder.setView( selectView )
    val dialog = builder.create()

    // Selected font size text.
    selectView.findViewById<TextView>( R.id.font_select_size_TXT ).text = currentValue.toString()

    // Slider bar.
    selectView.findViewById<SeekBar>( R.id.font_size_SB ).progress =
            toScale( currentValue, minMaxSize ).toInt()
    selectView.findViewById<SeekBar>( R.id.font_size_SB ).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // Adding 0.5 before toInt rounds to the nearest size instead of truncating, so
                // 19.6 shows as 20, not 19.
                override fun onProgressChanged(
                        seekBar: SeekBar,
                        newProgress: Int,
                        fromUser: Boolean
                ) {
                    // Update the size text.
                    val newSize = ( fromScale( newProgress, minMaxSize ) + 0.5F ).toInt()
                    selectView
                            .findViewById<TextView>( R.id.font_select_size_TXT )
                            .text = newSize.toString()
                }

                override fun onStartTrackingTouch( seekBar: SeekBar ) { }

                override fun onStopTrackingTouch( seekBar: SeekBar ) { }
            }
            )

    // Cancel button.
    selectView.findViewById<Button>( R.id.font_size_cancel_BTN )
        .setOnClickListener(
            object : View.OnClickListener {
                // Closes the dialog without notifying the listener.
                override fun onClick( view: View ) { dialog.cancel() }
            }
        )

    // Apply button.
    selectView.findViewById<Button>( R.id.font_size_select_BTN )
        .setOnClickListener(
            object : View.OnClickListener {
                override fun onClick( view: View ) {
                    // Parses the displayed text, so the listener gets the size last shown, or
                    // currentValue if the slider was never moved.
                    listener.fontSizeChanged(
                        selectView
                                .findViewById<TextView>( R.id.font_select_size_TXT )
                                .text.toString().toInt()
                    )
                    dialog.cancel()
                }
            }
        )
    dialog.show()
    // Always returns true once the dialog is shown, because the choice arrives later through the
    // listener.
    return true
}
