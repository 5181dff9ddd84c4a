/*
 * Reconnect request that sends a string id and call_id, with a fixed type.
 */
package com.galrinex.sdk.model.request

//{"type":"reconnect","id":"23833209.582592634","call_id":23177445}

data class ReconnectMessage(val id: String, val call_id: Int) {
    val type = "reconnect"
}
