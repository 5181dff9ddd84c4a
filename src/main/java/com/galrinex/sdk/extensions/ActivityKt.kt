/*
 * Hides the soft keyboard using the focused view's window token, or a fresh View's when nothing is
 * focused, then clears focus.
 */
package com.galrinex.sdk.extensions

import android.app.Activity
import android.view.View
import android.view.WindowManager

fun Activity.hideKeyboard() {
    getInputMethodManager().hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    currentFocus?.clearFocus()
}
