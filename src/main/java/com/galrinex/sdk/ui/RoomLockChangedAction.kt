/*
 * Deferred callback passing the captured lock state to the fragment, skipped once it is destroyed.
 */
package com.galrinex.sdk.ui

internal class RoomLockChangedAction(
    private val fragment: CallContainerFragment,
    private val locked: Boolean
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.roomLockChanged(locked)
        }
    }
}
