/*
 * Carries a message type, a shuffle uid and a call id.
 */
package com.galrinex.sdk.model.request

internal class JoinShuffleRequestMessage(val type: String, val shuffleUid: String, val call_id: Int)
