/*
 * Formats a count of seconds as clock text, e.g. 3725 gives 1:02:05 and 125 gives 02:05.
 */
package com.galrinex.sdk.extensions

fun Int.formatTime(): String {
    val seconds = this % 60
    val minutes = this / 60 % 60
    val hours = this / 3600

    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
