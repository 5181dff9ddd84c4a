/*
 * Keeps two settings in a private SharedPreferences file: H.264 support, defaulting to false, and
 * the preview's corner as a DragLayout.Position stored by its index, defaulting to TOP_RIGHT.
 * Writes use apply(), so they are saved asynchronously.
 */
package com.galrinex.sdk.helpers

import android.content.Context

import com.galrinex.sdk.ui.DragLayout

class MySharedPrefs(val context: Context) {
  private val SHARED_PREFS_KEY = "shared_prefs_key"
  private val H264_SUPPORT = "is_h264_supported"
  private val DRAG_POSITION = "drag_position"

  private val prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)

  var h264Support: Boolean
    get() = prefs.getBoolean(H264_SUPPORT, false)
    set(value) {
      prefs.edit().putBoolean(H264_SUPPORT, value).apply()
    }

  internal var dragLayoutPosition: DragLayout.Position
    get() = DragLayout.Position.getPosition(prefs.getInt(DRAG_POSITION, DragLayout.Position.TOP_RIGHT.index))
    set(position) {
      prefs.edit().putInt(DRAG_POSITION, position.index).apply()
    }

}
