/*
 * Forwards a remote stream's video presence for a channel to the call fragment, unless the
 * container is destroyed.
 */
package com.galrinex.sdk.ui

internal class CallContainerFragmentPeerConnectionOnRemoteMediaStreamChanged(
    val fragment: CallContainerFragment,
    val hasVideo: Boolean,
    val channel: String
) : () -> Unit {

    override fun invoke() {
        if (!fragment.isDestroyed) fragment.callFragment.remoteMediaStreamChanged(hasVideo, channel)
    }
 
}
