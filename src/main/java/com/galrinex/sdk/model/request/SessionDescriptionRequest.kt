/*
 * Holds SDP text with its type; data class equality compares both fields.
 */
package com.galrinex.sdk.model.request

data class SessionDescriptionRequest(
    val type: String,
    val sdp: String,
)
