/*
 * Holds a channel and a type; callers must pass the type explicitly.
 */
package com.galrinex.sdk.model.request

class RestartRequestMessage(
    val type: String,
    val channel: String
)
