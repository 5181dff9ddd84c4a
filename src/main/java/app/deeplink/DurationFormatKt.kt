/*
 * Turns seconds into MM:SS, or H:MM:SS once an hour has passed. For example, 3725 gives 1:02:05.
 */
package app.deeplink

fun formatDuration(d: Int): String {
    val s = d % 60
    val m = d/60 % 60
    val h = d/3600
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
