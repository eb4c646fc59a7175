/*
 * Enum whose constant names are stored in preferences as theme and orientation choices, with each
 * constant tied to a display string resource.
 */
package com.dordetra.animated_kanji_viewer

import android.content.Context

enum class StringWrapper(val resId: Int) {
  dark_theme(R.string.dark_theme),
  light_theme(R.string.light_theme),
  user_select_theme(R.string.user_select_theme),
  user_orientation(R.string.user_orientation),
  portrait_orientation(R.string.portrait_orientation),
  landscape_orientation(R.string.landscape_orientation);

  /**
   * Resolves the label through the given Context's current resources.
   */
  fun getString(context: Context): String = context.getString(resId)
}
