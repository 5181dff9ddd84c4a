/*
 * Adapts peer connection callbacks, each tagged with a channel name, for one call container. ICE
 * disconnect, ICE failure and the problem-stopped notice run on the calling thread, and the other
 * events are wrapped in small runnable objects. The handlers rely on shared state: the companion
 * flags isOurConnectionOK and iceConnected, and fragment fields such as wasLocalCameraToggled and
 * shouldSendRestartOffer, which other runnables read or clear.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.request.IceCandidate
import org.webrtc.SessionDescription

/**
 * Handler for PeerConnection client events.
 *
 * Most of the events are passed on to the UI thread before being handled.
 */
class CallContainerFragmentPeerConnectionEvents(val fragment: CallContainerFragment) : PeerConnectionEvents {

    // New local ICE candidate.
    override fun onIceCandidate(candidate: IceCandidate, channel: String) {
        fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnIceCandidate(fragment, candidate, channel))
    }

    override fun onIceDisconnected(channel: String) {
        // A disconnect that follows the user toggling the local camera is not shown as a remote
        // problem. The problem is always reported for nonSenderChannel, whichever channel dropped.
        if (!fragment.wasLocalCameraToggled) fragment.callFragment.remoteProblemStarted(fragment.callFragment.nonSenderChannel)
    }

    override fun onIceConnected(channel: String) {
        // Posts callConnected only for the sender channel, and only once our connection is OK and
        // iceConnected is still false.
        if (CallContainerFragment.isOurConnectionOK && channel == "sender" && !CallContainerFragment.iceConnected) {
            fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnIceConnected(fragment))
        }
        // Runs for every channel, on the calling thread.
        fragment.callFragment.remoteProblemStopped(fragment.callFragment.nonSenderChannel)
    }

    override fun onIceFailed(channel: String) {
        if (fragment.isDestroyed) return

        // Set on any failure, even when this side does not start the restart below.
        fragment.shouldSendRestartOffer = true

        // Only the offering side of an established connection triggers the restart.
        if (CallContainerFragment.isOurConnectionOK) if (
            fragment.peerController.getPeerConnection(channel)?.pcObserver?.isOfferer == true
        )
            // A missing peer connection or observer counts as a non-offerer, because of the ==
            // true check, so no reconnect starts.
            fragment.reconnected(channel)
    }

    // Local SDP received.
    override fun onLocalDescription(sdp: SessionDescription, streamChanged: Boolean, channel: String) {
        // Posting keeps the streamId and wasSenderOfferSent updates on the UI thread.
        fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnLocalDescription(streamChanged, fragment, sdp, channel))
    }

    override fun onRemoteMediaStreamChanged(hasVideo: Boolean, channel: String) {
        fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnRemoteMediaStreamChanged(fragment, hasVideo, channel))
    }

    // Renegotiation has started.
    override fun onRenegotiationStarted(channel: String) {
        fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnRenegotiationStarted(fragment, channel))
    }

    // Renegotiation is over.
    override fun onRenegotiationEnded(channel: String) {
        // The posted runnable clears wasLocalCameraToggled even when the fragment is already
        // destroyed.
        fragment.runOnUiThread(CallContainerFragmentPeerConnectionOnRenegotiationEnded(fragment, channel))
    }

}
