/*
 * Applies a remote session description from a WebSocket message, unless the fragment was
 * destroyed. The message is parsed into an SDP, and an offer on any channel other than "sender"
 * first gets a new peer connection, built from ICE servers parsed from the same message and that
 * channel's renderer. In every case the SDP then goes to the peer controller for its channel.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.api.signaling.WebSocketJsonParser
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.model.serverUrl
import com.galrinex.sdk.model.response.WebSocketMessage
import org.webrtc.SessionDescription

internal class RemoteDescriptionAction(
        private val fragment: CallContainerFragment,
        private val message: WebSocketMessage
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            val sdp = WebSocketJsonParser.parseSessionDescription(message)
            // The message must carry a channel, or this throws.
            val channel = message.channel!!
            "CallContainerFragment received remote description of $channel, type ${sdp.type}".logCs()

            // The "sender" channel and answers reuse an existing peer connection, and only remote
            // offers create one.
            if (sdp.type == SessionDescription.Type.OFFER && channel != "sender") {
                val params = WebSocketJsonParser.parseRoomParameters(message, false, serverUrl(), false)

                // Records the channel as the receiver's before its peer connection is created.
                CallFragment.receiverPeerConnectionChannel = channel
                fragment.peerController.createPeerConnection(
                        params.iceServers,
                        fragment.callFragment.getRendererForChannel(channel),
                        channel
                )
            }

            // This runs after any creation above, so an offer finds its connection in place.
            fragment.peerController.onRemoteDescription(sdp, channel)
        }
    }
}
