/*
 * Login result carrying a token, account fields and flags. handles is an Array, so the generated
 * equals compares it by reference.
 */
package model

data class LoginResponse(val token: String,
                         val email: String,
                         val username: String,
                         val logoUrl: String?,
                         val sendCodeWithRing: Boolean,
                         val emailConfirmed: Boolean,
                         val handles: Array<String>?,
                         val recorderLayout: String?)
