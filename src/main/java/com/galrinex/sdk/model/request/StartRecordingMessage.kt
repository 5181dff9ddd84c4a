/*
 * Call id and layout with type fixed; body-declared type is excluded from data-class equality.
 */
package com.galrinex.sdk.model.request

data class StartRecordingMessage(
    val call_id: Int,
    val recorderLayout: String,
) {
    val type = SIG_START_RECORDING
}
