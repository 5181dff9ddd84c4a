/*
 * Rewrites a local SDP with the fragment's stream id and sends it over the socket, dropping repeat
 * sender offers through wasSenderOfferSent.
 */
package com.galrinex.sdk.ui

import org.webrtc.SessionDescription
import java.util.UUID

// Local SDP received.
internal class CallContainerFragmentPeerConnectionOnLocalDescription(
    private val streamChanged: Boolean,
    val fragment: CallContainerFragment,
    val sdp: SessionDescription,
    val channel: String
) : () -> Unit {

    override fun invoke() {
        // A changed stream gets a new random UUID, so this SDP and later ones carry the new id.
        if (streamChanged) fragment.streamId = UUID.randomUUID().toString()

        // Every case-sensitive "ARDAMS" in the description becomes streamId.
        val sdpDescriptionString = sdp.description.replace("ARDAMS", fragment.streamId, false)
        val newSdp = SessionDescription(sdp.type, sdpDescriptionString)

        if (channel == "sender" && sdp.type == SessionDescription.Type.OFFER) {
            // The sender offer is sent only once.
            if (fragment.wasSenderOfferSent) return else fragment.wasSenderOfferSent = true
        }

        // Nothing is sent if socketClient is null.
        fragment.socketClient?.sendSdp(newSdp, channel)

        if (channel == "sender") {
            // The fitting mode follows every SDP sent on the sender channel, answers included.
            fragment.socketClient?.sendVideoFittingMode()
        }
    }

}
