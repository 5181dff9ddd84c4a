/*
 * Runs later and passes a recording space state string to the call fragment, unless destroyed.
 */
package com.galrinex.sdk.ui

internal class RecordingSpaceStateAction(
        private val fragment: CallContainerFragment,
        private val state: String
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateRecordingSpaceState(state)
        }
    }
}
