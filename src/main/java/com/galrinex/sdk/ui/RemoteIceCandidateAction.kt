package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

/**
 * Runs later and passes a remote ICE candidate message and its channel to the fragment, unless the
 * fragment was destroyed.
 */
internal class RemoteIceCandidateAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage,
        private val channel: String
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.remoteIceCandidateReceived(message, channel)
        }
    }
}
