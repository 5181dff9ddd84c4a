/*
 * Deferred callback carrying a captured WebSocket message to the call fragment's fitting update;
 * it does nothing once the container is destroyed.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class UpdateVideoFittingAction(
    private val fragment: CallContainerFragment,
    private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateFitting(message)
        }
    }
}
