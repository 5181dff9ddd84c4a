/*
 * Login credentials whose expiration defaults to 31,536,000, the seconds in 365 days.
 */
package model

data class LoginRequest(val login: String, val password: String, val expiration: Int = 365 * 24 * 3600)
