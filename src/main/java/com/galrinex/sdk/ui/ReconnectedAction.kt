/*
 * Runs later and reports a reconnection with the given id, unless the fragment was destroyed.
 */
package com.galrinex.sdk.ui

internal class ReconnectedAction(
        private val fragment: CallContainerFragment,
        private val id: String
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.reconnected(id)
        }
    }
}
