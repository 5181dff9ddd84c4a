/*
 * Carries the values for joining a call on a channel.
 */
package com.galrinex.sdk.model.connection

import com.galrinex.sdk.extensions.isDirectCode

class CallConnectionParameters(
    val channelIdentifier: String,
    val gcmToken: String,
    val directCode: String,
    referrer: String
) {

    /**
     * An empty referrer argument is exposed as null; any other value is kept unchanged.
     */
    val referrer: String? = if (referrer.isEmpty()) null else referrer

    fun isDirectCode() = directCode.isDirectCode()
}
