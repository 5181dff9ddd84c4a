/*
 * Groups an id, a code and an integer reconnectionTimeout.
 */
package com.galrinex.sdk.model.response

data class GetStatusResult(
    val id: String,
    val code: String,
    val reconnectionTimeout: Int
)
