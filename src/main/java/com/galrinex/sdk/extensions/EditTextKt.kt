/*
 * Returns an EditText's text as a String with surrounding whitespace trimmed.
 */
package com.galrinex.sdk.extensions

import android.widget.EditText

fun EditText.getValue() = text.toString().trim()
