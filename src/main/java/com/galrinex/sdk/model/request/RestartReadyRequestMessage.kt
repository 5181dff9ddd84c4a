/*
 * Pairs a channel with a caller-supplied type, since nothing here fixes the type.
 */
package com.galrinex.sdk.model.request

class RestartReadyRequestMessage(
    val type: String,
    val channel: String
)
