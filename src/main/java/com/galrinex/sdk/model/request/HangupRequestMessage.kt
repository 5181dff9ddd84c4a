/*
 * Hangs up the call given by call_id; type is always "hangup".
 */
package com.galrinex.sdk.model.request

//{"type":"hangup","call_id":23176100}

data class HangupRequestMessage(val call_id: Int) {
    val type = "hangup"
}
