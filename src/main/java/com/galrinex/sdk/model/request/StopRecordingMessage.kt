/*
 * Takes only the call id, with type always SIG_STOP_RECORDING.
 */
package com.galrinex.sdk.model.request

class StopRecordingMessage(
    val call_id: Int
) {
    val type = SIG_STOP_RECORDING
}
