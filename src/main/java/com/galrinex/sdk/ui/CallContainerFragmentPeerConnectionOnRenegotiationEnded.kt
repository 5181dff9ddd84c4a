/*
 * Clears wasLocalCameraToggled, even after destruction, then tells a live call fragment that
 * renegotiation has ended.
 */
package com.galrinex.sdk.ui

// Renegotiation is over.
internal class CallContainerFragmentPeerConnectionOnRenegotiationEnded(val fragment: CallContainerFragment, val channel: String) : () -> Unit {

    override fun invoke() {
        fragment.wasLocalCameraToggled = false

        if (!fragment.isDestroyed) fragment.callFragment.onRenegotiationEnded(channel)
    }

}
