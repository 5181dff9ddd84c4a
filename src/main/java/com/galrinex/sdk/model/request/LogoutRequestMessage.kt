/*
 * Logout request with no fields beyond its fixed type.
 */
package com.galrinex.sdk.model.request

//{"type":"logout"}
class LogoutRequestMessage() {
    val type = "logout"
}
