package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

/**
 * Runs later and passes the message's unavailability token to directCodeUnreachable, unless the
 * container fragment was destroyed.
 */
internal class ReservedCodeUnreachableAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.directCodeUnreachable(message.unavailabilityMessagingToken)
        }
    }
}
