/*
 * Request for api_auth carrying a client id, a signature and a call id, with a fixed type.
 */
package com.galrinex.sdk.model.request

//{"type":"api_auth","clientId":"<client-id>","signature":"<signature>","call_id":big }
@Deprecated("")
class ApiAuthMessage(val clientId: String, val signature: String, val call_id: Int) {
    val type = "api_auth"
}
