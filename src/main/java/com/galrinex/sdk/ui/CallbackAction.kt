/*
 * Runs later as a plain function and hands a WebSocket message to the container fragment's
 * callbackReceived, skipped once the fragment is destroyed.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class CallbackAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callbackReceived(message)
        }
    }
}
