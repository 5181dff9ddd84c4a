/*
 * Data class wrapping a single non-null unavailabilityMessagingToken string.
 */
package com.galrinex.sdk.model.response

data class UnavailabilityMessagingTokenResult(
    val unavailabilityMessagingToken: String
)
