/*
 * Handles a channel close by choosing how to end the call from two static flags on
 * CallContainerFragment: whether ICE is connected and whether the activity is in the foreground.
 * With ICE connected, it may set callEndReason from the message's reason string and then
 * disconnects without backgrounding; otherwise it calls disconnect(true). Unlike most actions
 * here, it has no isDestroyed check.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage

internal class ChannelCloseAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage?
) : () -> Unit {
    override fun invoke() {
        val endReason = message?.reason

        // In the foreground with ICE connected, a null message or any unlisted reason becomes
        // OTHER_PARTY; for example "broken-connection" maps to CONNECTION_TIMEOUT.
        if (CallContainerFragment.iceConnected && CallContainerFragment.isActivityInForeground) {
            fragment.callEndReason = when (endReason) {
                "non-pro-multiparty-timeout" -> CallEndReason.FREE_MULTIPARTY_ENDED
                "demo_is_over" -> CallEndReason.FREE_DEMO_ENDED
                "broken-connection" -> CallEndReason.CONNECTION_TIMEOUT
                else -> CallEndReason.OTHER_PARTY
            }
            fragment.disconnectWithoutBackgrounding()
        } else if (CallContainerFragment.isActivityInForeground.not() && CallContainerFragment.iceConnected) {
            // In the background, the activity is marked not running, and only the two free-tier
            // reasons set an end reason, so any other reason leaves callEndReason unchanged.
            CallContainerFragment.isActivityRunning = false
            if (message?.reason == "non-pro-multiparty-timeout") {
                fragment.callEndReason = CallEndReason.FREE_MULTIPARTY_ENDED
            }

            if (message?.reason ?: endReason == "demo_is_over") {
                fragment.callEndReason = CallEndReason.FREE_DEMO_ENDED
            }

            fragment.disconnectWithoutBackgrounding()
        } else {
            // ICE is not connected, whatever the foreground state, so no end reason is set before
            // disconnecting.
            fragment.disconnect(true)
        }
    }
}
