/*
 * Join request by code; type, answer and platform are fixed, and callRecordId defaults to null.
 */
package com.galrinex.sdk.model.request

import java.util.HashMap

//{"type":"join","code":"duke","call_id":23176100,"videocodecs":{"H264":0,"VP9":0,"VP8":1}}
class JoinCodeRequestMessage(
    token: String,
    val code: String,
    val referrer: String?,
    val call_id: Int,
    val videocodecs: HashMap<String, Int>,
    val callRecordId: String? = null
) {
    val type = "join"
    val answer = true
    /**
     * An empty token leaves push null; otherwise push is a gcm Push with that token.
     */
    val push = if (token.isEmpty()) null else Push("gcm", token)
    val platform = "mobile"
}
