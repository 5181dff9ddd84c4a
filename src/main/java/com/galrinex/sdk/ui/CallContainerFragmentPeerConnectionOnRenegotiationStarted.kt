/*
 * Tells the call fragment that renegotiation began on a channel, skipped once the container is
 * destroyed.
 */
package com.galrinex.sdk.ui

// Renegotiation has started.
internal class CallContainerFragmentPeerConnectionOnRenegotiationStarted(val fragment: CallContainerFragment, val channel: String) : () -> Unit {

    override fun invoke() {
        if (!fragment.isDestroyed) fragment.callFragment.onRenegotiationStarted(channel)
    }
}
