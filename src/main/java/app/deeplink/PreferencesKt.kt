/*
 * Wraps the default SharedPreferences with optional setup on read, string reads that never return
 * null, the stored handle validation pattern, and batched writes. editPreferences stores each pair
 * by its runtime type and saves with apply.
 */
package app.deeplink

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.Spannable

private val noOpInit: Any.() -> Unit = {}

fun Context.getPreferences(
    init: SharedPreferences.() -> Unit = noOpInit
): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(this).apply { init() }

fun SharedPreferences.getStringOrDefault(
    key: String,
    defValue: String = ""
): String = getString(key, defValue) ?: defValue

/**
 * When nothing is stored, the default allows one or more ASCII letters or digits; the link
 * matchers drop its first character, so a stored pattern must start with "^".
 */
fun Context.getValidationRegex(): String =
    getPreferences().getStringOrDefault(
            "galrinex.prefs.code_validation_regex",
            "^[a-zA-Z0-9]+$"
    )

fun Context.editPreferences(vararg pairs: Pair<String, Any>): SharedPreferences.Editor {
    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
    for ((key, value) in pairs) {
        // A Spannable is stored as plain text without its spans; any other type throws before
        // apply, so puts made earlier in the call are not saved.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Spannable -> editor.putString(key, value.toString())
            else -> throw IllegalArgumentException("Preferences unsupported value type: ${value::class.java}")
        }
    }
    if (pairs.isNotEmpty()) {
        editor.apply()
    }
    return editor
}
