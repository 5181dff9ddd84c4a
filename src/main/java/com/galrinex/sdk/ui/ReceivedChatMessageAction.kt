/*
 * Runs later and hands a received chat WebSocket message to the container fragment, skipped once
 * the fragment is destroyed.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class ReceivedChatMessageAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.chatMessageReceived(message)
        }
    }
}
