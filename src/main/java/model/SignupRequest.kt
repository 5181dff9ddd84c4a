/*
 * Signup payload with credentials, language, a Long ts and an autologin flag.
 */
package model

data class SignupRequest(val username: String, val email: String, val password: String,
                         val language: String, val ts: Long, val autologin: Boolean)
