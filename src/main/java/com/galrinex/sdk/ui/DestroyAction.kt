/*
 * Tears down one channel's peer connection when run, with no isDestroyed check.
 */
package com.galrinex.sdk.ui

internal class DestroyAction(
        private val fragment: CallContainerFragment,
        private val channel: String
) : () -> Unit {
    override fun invoke() {
        fragment.destroyPeerConnection(channel)
    }
}
