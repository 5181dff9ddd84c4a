/*
 * Pairs a string id with an integer call id; neither can change after construction.
 */
package com.galrinex.sdk.model.connection

class ReconnectParameters(
    val id: String,
    val callId: Int
)
