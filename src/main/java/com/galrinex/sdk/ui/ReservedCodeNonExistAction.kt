package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallEndReason

/**
 * Runs later, sets the end reason to HANDLE_NONEXIST, and disconnects without backgrounding, with
 * no isDestroyed check.
 */
internal class ReservedCodeNonExistAction(private val fragment: CallContainerFragment) : () -> Unit {
    override fun invoke() {
        fragment.callEndReason = CallEndReason.HANDLE_NONEXIST
        fragment.disconnectWithoutBackgrounding()
    }
}
