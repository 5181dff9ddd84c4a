/*
 * Only url is required at construction; username and credential start null and can be set later.
 */
package com.galrinex.sdk.model.response

class IceServerResponse(val url: String) {
    var username: String? = null
    var credential: String? = null
}
