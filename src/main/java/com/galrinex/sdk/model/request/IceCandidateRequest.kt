/*
 * Wraps an IceCandidate with a message type and a channel name.
 */
package com.galrinex.sdk.model.request

data class IceCandidateRequest(val type: String, val candidate: IceCandidate, val channel: String)
