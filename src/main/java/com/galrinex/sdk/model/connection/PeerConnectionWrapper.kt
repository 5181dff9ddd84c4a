/*
 * Bundles a peer connection with its SDP observer, connection observer and ICE server list so they
 * are passed around together.
 */
package com.galrinex.sdk.model.connection

import com.galrinex.sdk.api.peerConnection.PeerConnectionController
import com.galrinex.sdk.api.peerConnection.SDPObserver

import java.util.ArrayList

import org.webrtc.PeerConnection

/**
 * The peer connection is nullable and reassignable, so the wrapper can exist before a connection
 * is set.
 */
data class PeerConnectionWrapper(
    var peerConnection: PeerConnection?,
    val sdpObserver: SDPObserver,
    val pcObserver: PeerConnectionController,
    val iceServers: ArrayList<PeerConnection.IceServer>
)
