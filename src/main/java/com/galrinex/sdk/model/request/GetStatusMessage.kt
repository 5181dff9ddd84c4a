/*
 * Asks for the status of the call given by call_id, with a fixed type.
 */
package com.galrinex.sdk.model.request

//{"type":"get_status","call_id":23176593}
class GetStatusMessage(val call_id: Int) {
    val type = "get_status"
}
