/*
 * Swaps every URLSpan in a TextView's text for a LinkSpan with the same URL and range, then sets
 * the rebuilt copy back on the view.
 */
package app.deeplink

import android.text.SpannableString
import android.text.style.URLSpan
import android.widget.TextView
import spans.LinkSpan

fun TextView.replaceUrlSpans() {
    val text = this.text
    val spannableString = SpannableString(text)
    val spans = spannableString.getSpans(0, spannableString.length, URLSpan::class.java)

    for (span in spans) {
        val start = spannableString.getSpanStart(span)
        val end = spannableString.getSpanEnd(span)
        spannableString.removeSpan(span)
        spannableString.setSpan(LinkSpan(span.url), start, end, 0)
    }

    this.text = spannableString
}
