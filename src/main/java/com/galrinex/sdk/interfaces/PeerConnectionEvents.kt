/*
 * Events a peer connection reports, each tagged with its channel id: local SDP and ICE candidates
 * to send, ICE state changes, remote media changes, and renegotiation start and end.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.request.IceCandidate

import org.webrtc.SessionDescription

interface PeerConnectionEvents {

    fun onLocalDescription(sdp: SessionDescription, isOwner: Boolean, id: String)

    fun onIceCandidate(candidate: IceCandidate, id: String)

    fun onIceConnected(id: String)

    fun onIceDisconnected(id: String)

    fun onIceFailed(id: String)

    fun onRemoteMediaStreamChanged(hasData: Boolean, id: String)

    fun onRenegotiationStarted(id: String)

    fun onRenegotiationEnded(id: String)
}
