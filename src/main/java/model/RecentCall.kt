/*
 * Single call entry where code and direction are fixed and the rest mutable.
 */
package model

data class RecentCall(val code: String, var timestamp: Int, var duration: Int, val direction: CallDirection,
		var isLocationCode: Boolean)
