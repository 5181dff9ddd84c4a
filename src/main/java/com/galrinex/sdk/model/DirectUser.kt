/*
 * Immutable user profile record where only username is non-null; every other field may be null
 * when absent.
 */
package com.galrinex.sdk.model

data class DirectUser(
    val username: String,
    val subscriptionUrl: String?,
    val logoUrl: String?,
    val backgroundImageUrl: String?,
    val sendCodeWithRing: Boolean?,
    val emailConfirmed: Boolean?,
    val isPro: Boolean?,
    val leaveMessageIntro: String?,
    val recorderLayout: String?,
)
