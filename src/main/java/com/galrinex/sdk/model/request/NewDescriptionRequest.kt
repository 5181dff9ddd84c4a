/*
 * Carries a session description with a message type and a channel name.
 */
package com.galrinex.sdk.model.request

data class NewDescriptionRequest(val type: String, val sdp: SessionDescriptionRequest, val channel: String)
