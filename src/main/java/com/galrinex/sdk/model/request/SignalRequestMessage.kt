/*
 * Open type-plus-code message that subclasses can extend with further fields.
 */
package com.galrinex.sdk.model.request

open class SignalRequestMessage(
    val type: String,
    val code: String
)
