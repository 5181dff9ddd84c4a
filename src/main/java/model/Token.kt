package model

/**
 * The login token sent as "Bearer <token>".
 */
data class Token(val token: String)
