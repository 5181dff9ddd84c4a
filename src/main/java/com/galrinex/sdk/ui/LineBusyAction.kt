/*
 * Handles a line-busy message by setting a call end reason from its reason string and
 * disconnecting, or, for direct-code calls, passing the unavailability token to directCodeBusy. No
 * isDestroyed check is made.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage

internal class LineBusyAction(
        private val message: WebSocketMessage,
        private val fragment: CallContainerFragment
) : () -> Unit {
    override fun invoke() {
        // A room limit is handled first, so it applies even to direct-code calls.
        if (message.reason == "room_limit_reached") {
            fragment.callEndReason = CallEndReason.ROOM_LIMIT_REACHED
            fragment.disconnectWithoutBackgrounding()
        } else if (fragment.isDirectCode) {
            fragment.directCodeBusy(message.unavailabilityMessagingToken)
        } else {
            if (message.reason == "on_call") {
                fragment.callEndReason = CallEndReason.ON_CALL
                fragment.disconnectWithoutBackgrounding()
            } else {
                fragment.callEndReason = CallEndReason.BUSY
                fragment.disconnectWithoutBackgrounding()
            }
        }
    }
}
