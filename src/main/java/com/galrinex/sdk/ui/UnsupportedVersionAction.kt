/*
 * Deferred callback that disconnects for an unsupported version unless the fragment is destroyed.
 */
package com.galrinex.sdk.ui

internal class UnsupportedVersionAction(private val fragment: CallContainerFragment) : () -> Unit {
	override fun invoke() {
		if (!fragment.isDestroyed) {
			fragment.disconnectUnsupportedVersion()
		}
	}
}
