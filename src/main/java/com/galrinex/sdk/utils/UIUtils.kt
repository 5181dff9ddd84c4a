package com.galrinex.sdk.utils

import android.content.Context

object UIUtils {

    // Width of the screen in pixels, in the current orientation.
    fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels
}
