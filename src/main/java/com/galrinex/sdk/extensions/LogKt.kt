/*
 * Top-level forms of the logging and Context extensions, each forwarding to the same-named
 * extension.
 */
package com.galrinex.sdk.extensions

import android.content.Context

fun logCs(message: String) = message.logCs()

fun logCs(t: Throwable) = t.logCs()

fun logDebug(message: String) = message.logDebug()

fun logError(message: String) = message.logError()

val Context.notificationManager get() = getNotificationManager()
