/*
 * Holds the details of an incoming ring and turns them into display strings. In each method a
 * non-empty directCode takes precedence over location, and the label and missed-call texts embed
 * ownHandle.
 */
package model

import android.content.res.Resources
import com.galrinex.galrinex_android.R

data class IncomingRing(val location: String = "", val referrer: String = "", val platform: String = "",
		val code: String = "", val directCode: String = "", val ownHandle: String = "") {

	fun getIncomingCallLabel(resources: Resources): String {
		return if (directCode.isNotEmpty()) {
			resources.getString(R.string.ring_screen_incoming_call_from_direct)
		} else {
			resources.getString(R.string.ring_screen_incoming_call_from_location, ownHandle)
		}
	}

	fun getLocationValue(resources: Resources): String {
		return when {
			// A direct code is shown with an @ prefix, e.g. directCode "ab12" gives "@ab12".
			// location is used only when directCode is empty, with the unknown string as the last
			// fallback.
			directCode.isNotEmpty() -> "@$directCode"
			location.isNotEmpty() -> location
			else -> resources.getString(R.string.ring_unknown)
		}
	}

	fun getMissedNotificationText(resources: Resources): String {
		val text: String

		text = if (directCode.isNotEmpty()) {
			resources.getString(R.string.push_notification_missed_call_title_direct)
		} else {
			resources.getString(R.string.push_notification_missed_call_title_location)
		}

		// Both missed-call formats receive ownHandle first and the location value second as
		// positional arguments.
		return String.format(text, ownHandle, getLocationValue(resources))
	}

}
