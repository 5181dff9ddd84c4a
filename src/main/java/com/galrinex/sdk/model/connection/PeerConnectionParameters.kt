/*
 * Groups video and camera capture options; only the video flag can change after creation.
 */
package com.galrinex.sdk.model.connection

data class PeerConnectionParameters(
    var videoCallEnabled: Boolean,
    val useCamera2: Boolean,
    val captureToTexture: Boolean
)
