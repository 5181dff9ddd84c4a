/*
 * Exposes the extensions-package logError as Utils.logError through a companion object.
 */
package com.galrinex.sdk.utils

@Suppress("UNUSED")
class Utils {
    companion object {
        fun logError(message: String) {
            com.galrinex.sdk.extensions.logError(message)
        }
    }
}
