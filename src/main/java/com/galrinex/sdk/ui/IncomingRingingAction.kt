/*
 * Runs later and tells the call fragment ringing was received, unless destroyed.
 */
package com.galrinex.sdk.ui

internal class IncomingRingingAction(
        private val fragment: CallContainerFragment
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.ringingReceived()
        }
    }
}
