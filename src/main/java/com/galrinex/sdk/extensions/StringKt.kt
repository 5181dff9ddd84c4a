/*
 * String helpers for '@'-suffix detection, URL parsing and logging; logCs writes to Logcat in
 * chunks and forwards to CallContainerFragment's debug listener, while logDebug and logError
 * report through LogReporter first.
 */
package com.galrinex.sdk.extensions

import android.util.Log

import com.galrinex.sdk.ui.CallContainerFragment

import logging.LogReporter

import okhttp3.HttpUrl

fun String.isDirectCode() = endsWith("@")

fun String.toUrl() = HttpUrl.parse(this)!!

fun String.logCs(TAG: String = "dbg_sdk") {
    // long messages are logged in chunks of 4000 characters
    val maxWindowSize = 4000
    if (this.length > maxWindowSize) {
        val lCount = this.length / maxWindowSize;
        // The range includes lCount, so 9000 characters give lCount 2 and chunks 0-3999, 4000-7999
        // and 8000-8999.
        for (chunkNum in 0..lCount) {
            val truncate = ((chunkNum + 1) * maxWindowSize) >= this.length
            val endIndex = if (truncate) {
                this.length
            } else {
                (chunkNum + 1) * maxWindowSize
            }
            Log.d(TAG, "chunk $chunkNum of $lCount:::::" + this.substring(chunkNum * maxWindowSize, endIndex))
        }
    } else {
        Log.d(TAG, this)
    }

    // also forward message to our debug listener if one is registered
    CallContainerFragment.debugListener?.logMessage(this)
}

fun String.logDebug() {
    LogReporter.debug(this)
    logCs()
}

fun String.logError() {
    LogReporter.error(this)
    logCs()
}
