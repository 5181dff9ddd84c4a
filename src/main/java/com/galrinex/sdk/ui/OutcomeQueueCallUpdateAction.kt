/*
 * Runs later and passes the outgoing queue order to the call fragment, unless destroyed.
 */
package com.galrinex.sdk.ui

internal class OutcomeQueueCallUpdateAction(
        private val fragment: CallContainerFragment,
        private val order: Int
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onOutcomeQueueCallUpdate(order)
            // A currentOrder of 0 is what RecordingInfoAction waits for before it allows an offer.
            fragment.currentOrder = 0
        }
    }
}
