/*
 * Asks for api authentication for a call, with a fixed type.
 */
package com.galrinex.sdk.model.request

//{"type":"api_auth_request","call_id":big }

@Deprecated("")
class ApiAuthRequestMessage(val call_id: Int) {
    val type = "api_auth_request"
}
