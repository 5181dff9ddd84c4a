/*
 * Shows HTML in a TextView and sends link taps to a caller-supplied callback. setHtmlText parses
 * the HTML and copies it into a mutable builder. For each URLSpan, makeLinkClickable places a
 * ClickableSpan over the same range with the same flags and removes the original span.
 * LinkMovementMethod is then installed so that the spans receive taps.
 */
package com.galrinex.sdk.utils

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

private fun makeLinkClickable(strBuilder: SpannableStringBuilder, link: URLSpan, linkClickListener: (url: String) -> Unit) {
    val start = strBuilder.getSpanStart(link)
    val end = strBuilder.getSpanEnd(link)
    val flags = strBuilder.getSpanFlags(link)
    val clickable = object : ClickableSpan() {
        override fun onClick(view: View) {
            linkClickListener(link.url)
        }
    }
    strBuilder.setSpan(clickable, start, end, flags)
    // With the URLSpan removed, its own click handling cannot run alongside the callback.
    strBuilder.removeSpan(link)
}

fun TextView.setHtmlText(text: String, linkClickListener: (url: String) -> Unit) {
    val html: Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Legacy mode keeps the output on API 24 and later in line with the one-argument
                // call used on older versions.
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(text)
            }
    val strBuilder = SpannableStringBuilder(html)
    // Text without links gives an empty array; it is still set, and the movement method is still
    // installed.
    val urls = strBuilder.getSpans(0, html.length, URLSpan::class.java)
    for (span in urls) {
        makeLinkClickable(strBuilder, span, linkClickListener)
    }
    setText(strBuilder)
    movementMethod = LinkMovementMethod.getInstance()
}
