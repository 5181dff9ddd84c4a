/*
 * Callback data in which only type and partyOrder are non-null; the other four fields may be null.
 */
package com.galrinex.sdk.model.response

data class CallbackResult(
    val reportCallToken: String?,
    val type: String,
    val partyOrder: Int,
    val code: String?,
    val directCode: String?,
    val order: Int?
)
