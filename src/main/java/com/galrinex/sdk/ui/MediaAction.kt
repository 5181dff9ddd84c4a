/*
 * Runs later and forwards a media WebSocket message to the call fragment, unless the container
 * fragment was destroyed.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class MediaAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onMedia(message)
        }
    }
}
