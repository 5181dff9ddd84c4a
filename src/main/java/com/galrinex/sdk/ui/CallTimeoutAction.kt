/*
 * Runs later as a plain function and forwards a call-timeout WebSocket message to the call
 * fragment, unless the container fragment was destroyed first.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class CallTimeoutAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onCallTimeoutChanged(message)
        }
    }
}
