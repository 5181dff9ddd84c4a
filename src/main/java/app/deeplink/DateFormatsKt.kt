package app.deeplink

import android.content.Context
import com.galrinex.galrinex_android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The receiver is epoch milliseconds. A new formatter is built on every call, so no formatter is
 * shared between threads.
 */
fun Long.formatDate(pattern: String, context: Context): String {
    // The app's own languages use the device locale, any other falls back to US
    val locale = when (context.getString(R.string.locale_code)) {
        "en" -> Locale.getDefault()
        "ar" -> Locale.getDefault()
        "es" -> Locale.getDefault()
        else -> Locale.US
    }

    return SimpleDateFormat(pattern, locale).format(this)
}

/**
 * Two digits each for day, month and year, separated by dots, in the device locale.
 */
fun Long.formatShortDate(): String = SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(Date(this))
