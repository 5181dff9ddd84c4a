/*
 * Runs later and passes recording ids to the call fragment, then may allow offers to be sent.
 */
package com.galrinex.sdk.ui

internal class RecordingInfoAction(
        private val fragment: CallContainerFragment,
        private val recordingIds: Array<String>
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateRecordingIds(recordingIds)

            // Only a currentOrder of 0, as set by OutcomeQueueCallUpdateAction, allows offers, and
            // moving it to -1 keeps later updates from repeating this.
            if (fragment.currentOrder == 0) {
                fragment.allowSendOffer = true
                fragment.currentOrder = -1
            }
        }
    }
}
