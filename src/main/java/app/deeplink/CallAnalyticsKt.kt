/*
 * Sends call lifecycle events (init, answer, establish, end) to the analytics object from
 * AppContainer.getAnalytics, each with a Bundle of parameters. Mode is "handle" when the call code
 * contains "@" and "room" otherwise, while establish always reports "handle".
 */
package app.deeplink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.AppContainer

private fun modeFor(code: String): String =
    if (code.hasAtSign()) "handle" else "room"

private fun typeFor(isVideo: Boolean) = if (isVideo) "video" else "voice"

fun Context.logCallEstablish(isVideo: Boolean) {
    AppContainer.getAnalytics(this).logEvent("call_establish", Bundle().apply {
        putString("type", typeFor(isVideo))
        putString("mode", "handle")
    })
}

fun Context.logCallInit(isVideo: Boolean, code: String) {
    AppContainer.getAnalytics(this).logEvent("call_init", Bundle().apply {
        putString("type", typeFor(isVideo))
        putString("mode", modeFor(code))
    })
}

fun Context.logCallAnswer(code: String) {
    AppContainer.getAnalytics(this).logEvent("call_answer", Bundle().apply {
        putString("mode", modeFor(code))
    })
}

/**
 * Missing extras fall back to 0 and an empty code, so a bare Intent logs mode "room" with zero
 * duration and message count.
 */
fun Context.logCallEnd(data: Intent) {
    val duration = data.getIntExtra("galrinex.CALL_DURATION", 0)
    val messagesSent = data.getIntExtra("galrinex.MESSAGES_SENT", 0)
    val callCode = data.getStringExtra("galrinex.CALL_CODE").orEmpty()

    AppContainer.getAnalytics(this).logEvent("call_end", Bundle().apply {
        putString("mode", modeFor(callCode))
        putFloat("duration", duration.toFloat())
        putFloat("message_count", messagesSent.toFloat())
    })
}
