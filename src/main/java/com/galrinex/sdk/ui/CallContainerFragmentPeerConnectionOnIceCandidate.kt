package com.galrinex.sdk.ui

import com.galrinex.sdk.model.request.IceCandidate

// New local ICE candidate, sent over the socket client.
internal class CallContainerFragmentPeerConnectionOnIceCandidate(val fragment: CallContainerFragment,
                                                                val candidate: IceCandidate, val channel: String) : () -> Unit {

    override fun invoke() {
        // Nothing is sent when socketClient is null, and the candidate is not kept.
        fragment.socketClient?.sendLocalIceCandidate(candidate, channel)
    }

}
