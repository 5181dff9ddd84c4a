/*
 * Holds user account fields; only handles and isPro may be null.
 */
package model

data class User(
    val token: String,
    val email: String,
    val username: String,
    val logoUrl: String,
    val recorderLayout: String,
    val sendCodeWithRing: Boolean,
    val emailConfirmed: Boolean,
    val handles: List<String>?,
    val isPro: Boolean?
)
