/*
 * Room join request whose type and code go to the SignalRequestMessage constructor; push is null
 * when the token is empty.
 */
package com.galrinex.sdk.model.request

import java.util.HashMap

class JoinRoomRequestMessage(
    type: String,
    code: String,
    token: String,
    val call_id: Int,
    val videocodecs: HashMap<String, Int>
) : SignalRequestMessage(type, code) {
    val push = if (token.isEmpty()) null else Push("gcm", token)
}
