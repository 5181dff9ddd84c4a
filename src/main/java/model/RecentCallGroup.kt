/*
 * Call entry plus a count; only code and direction are immutable.
 */
package model

data class RecentCallGroup(val code: String, var count: Int, var timestamp: Int, var duration: Int,
		val direction: CallDirection, var isLocationCode: Boolean)
