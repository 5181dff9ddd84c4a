/*
 * Pairs a WebRTC IceCandidate with an optional completion flag that is null by default.
 */
package com.galrinex.sdk.model.request

data class IceCandidateWrapper(val iceCandidate: org.webrtc.IceCandidate, val completed: Boolean? = null)
