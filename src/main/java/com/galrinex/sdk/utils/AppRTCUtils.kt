/*
 * Shared log helpers: a label for the calling thread, and a single line describing the device.
 */
package com.galrinex.sdk.utils

import android.os.Build
import android.util.Log

object AppRTCUtils {
    /**
     * Name and id of the calling thread, for log lines.
     */
    val threadInfo: String
        get() = "@[name=${Thread.currentThread().name}, id=${Thread.currentThread().id}]"

    fun logDeviceInfo(tag: String) {
        // Logged at debug level only, so it does not appear where debug lines are filtered out.
        Log.d(tag, "Android SDK: ${Build.VERSION.SDK_INT}, Release: ${Build.VERSION.RELEASE}, " +
                "Manufacturer: ${Build.MANUFACTURER}, Model: ${Build.MODEL}, Device: ${Build.DEVICE}, " +
                "Hardware: ${Build.HARDWARE}")
    }
}
