/*
 * Push payload pairing a type string with a code.
 */
package model

data class PushMessage(
		val type: String,
		val code: String
)
