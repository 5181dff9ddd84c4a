/*
 * Holds signaling settings in read-only properties: initiator role, WebSocket URL, ICE servers,
 * channel, protocol version and party order; only the code and branding account id may be null.
 */
package com.galrinex.sdk.model.connection

import org.webrtc.PeerConnection

data class SignalingParameters(
    val initiator: Boolean,
    val wssUrl: String,
    val iceServers: List<PeerConnection.IceServer>,
    val separated: Boolean,
    val channel: String,
    val pro: Boolean,
    val protocolVersion: String,
    val partyOrder: Int,
    val isCallerJoined: Boolean,
    val code: String?,
    val accountIdForBranding: String?
)
