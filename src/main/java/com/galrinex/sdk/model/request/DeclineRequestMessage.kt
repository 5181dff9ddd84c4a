/*
 * Declines the call given by call_id; type is always "decline".
 */
package com.galrinex.sdk.model.request

// {"type":"decline","call_id":23176212}

data class DeclineRequestMessage(val call_id: Int) {
    val type = "decline"
}
