/*
 * String helpers for parsing URLs, testing codes and links against the handle pattern kept in
 * preferences, and logging to both Timber and Crashlytics. Each matcher reads the pattern through
 * getValidationRegex, drops its leading "^" and appends the rest after its own anchored prefix, so
 * the stored "$" still anchors the end. The link matchers return null for a null link.
 */
package app.deeplink

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.HttpUrl
import timber.log.Timber

/**
 * Throws a NullPointerException when HttpUrl.parse returns null for an unparseable string.
 */
fun String.parseUri(): HttpUrl = HttpUrl.parse(this)!!

/**
 * For "/room42/x" the split gives ["", "room42", "x"] and returns "room42"; a string without "/"
 * throws IndexOutOfBoundsException.
 */
fun String.getPathSegment(): String =
    split("/")[1]

/**
 * Blank strings such as "  " also map to null, not only null and "".
 */
fun String?.nullIfEmpty(): String? =
    if (this?.isNotBlank() == true) this else null

fun String.hasAtSign(): Boolean =
    contains("@")

fun Context.matchesHandle(string: String): Boolean {
    // The stored pattern starts with "^", which is dropped before it is appended
    val validationRegex = getValidationRegex().substring(1)
    return string.contains(Regex("^@?$validationRegex"))
}

fun Context.matchesHandleNotEmbed(string: String): Boolean {
    val validationRegex = getValidationRegex().substring(1)
    // Same as matchesHandle for a URI path (one leading "/" allowed), but any string containing
    // "/embed/" is rejected.
    return string.contains(Regex("^/?@?$validationRegex")) && !string.contains(Regex("/embed/"))
}

fun Context.matchesGrvLink(link: String?): Boolean? {
    return link?.let {
        val validationRegex = getValidationRegex().substring(1)
        it.contains(Regex("^(http|https)://(www\\.)?shortlink\\.example/@?$validationRegex"))
    }
}

fun Context.matchesGalrinexLink(link: String?): Boolean? {
    return link?.let {
        val validationRegex = getValidationRegex().substring(1)
        it.contains(Regex("^(http|https)://(www\\.)?videocall\\.example/@?$validationRegex"))
    }
}

fun String.logToCrashlytics() {
    FirebaseCrashlytics.getInstance().log(this)
}

fun String.logWarning() {
    Timber.w(this)
    logToCrashlytics()
}

fun String.logError() {
    Timber.e(this)
    logToCrashlytics()
}
