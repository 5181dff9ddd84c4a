/*
 * Takes no arguments; type and mode are both fixed, mode always "crop".
 */
package com.galrinex.sdk.model.request

class VideoFittingModeRequest {
    val type = SIG_SET_VIDEO_FITTING_MODE
    val mode = "crop"
}
