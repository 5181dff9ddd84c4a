/*
 * Reads an EditText's current contents as a String with surrounding whitespace trimmed.
 */
package app.deeplink

import android.widget.EditText

val EditText.trimmedText: String get() = text.toString().trim()
