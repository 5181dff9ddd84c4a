/*
 * Deferred callback reporting the given id as talking, ignored after destruction.
 */
package com.galrinex.sdk.ui

internal class TalkingAction(private val fragment: CallContainerFragment, private val id: String) : () -> Unit {
	override fun invoke() {
		if (!fragment.isDestroyed) {
			fragment.callFragment.onTalking(id)
		}
	}
}
