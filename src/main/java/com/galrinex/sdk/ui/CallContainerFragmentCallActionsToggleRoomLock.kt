/*
 * Calls roomLockChanged only when the room's lock state differs from the requested one.
 */
package com.galrinex.sdk.ui

internal class CallContainerFragmentCallActionsToggleRoomLock(val fragment: CallContainerFragment, val enable: Boolean) : () -> Unit {

    override fun invoke() {
        if (fragment.callFragment.isRoomLocked != enable) fragment.roomLockChanged(enable)
    }

}
