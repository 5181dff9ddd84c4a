/*
 * Login with an auth token; push is null when the push token is empty.
 */
package com.galrinex.sdk.model.request

//{"type":"login","authToken":"<auth-token>","push":{"vendor":"gcm","token":"<push-token>"}}
class LoginRequestMessage(token: String, val authToken: String) {
    val type = "login"
    val push = if (token.isEmpty()) null else Push("gcm", token)
}
