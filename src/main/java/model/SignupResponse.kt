/*
 * Carries signup result fields; logo URL, handles and recorder layout may be null.
 */
package model

data class SignupResponse(
    val token: String,
    val email: String,
    val username: String,
    val logoUrl: String?,
    val sendCodeWithRing: Boolean,
    val handles: Array<String>?,
    val recorderLayout: String?,
)
