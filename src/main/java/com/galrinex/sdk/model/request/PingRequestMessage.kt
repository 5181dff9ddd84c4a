/*
 * Ping request whose type is always "ping" and whose id is always 1.
 */
package com.galrinex.sdk.model.request

class PingRequestMessage() {
    val type = "ping"
    val id = 1
}


//{"id":23860228.344627765,"type":"ping"}
//{"id":23860228.344627765,"type":"pong"}
