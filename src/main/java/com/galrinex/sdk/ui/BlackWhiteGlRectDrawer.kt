package com.galrinex.sdk.ui

import org.webrtc.RendererCommon

/**
 * The video renderers' drawer. It says whether frames are drawn in black and white, which they
 * are while the participant's connection is lost.
 */
class BlackWhiteGlRectDrawer : RendererCommon.GlDrawer {

    var isBlackWhite = false
        private set

    fun toggleBlackWhite(hasConnection: Boolean) {
        isBlackWhite = !hasConnection
    }

    override fun release() {
        isBlackWhite = false
    }
}
