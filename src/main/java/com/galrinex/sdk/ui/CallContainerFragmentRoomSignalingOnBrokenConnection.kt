/*
 * Passes a broken connection's id to the call fragment, unless the container is already destroyed.
 */
package com.galrinex.sdk.ui

internal class CallContainerFragmentRoomSignalingOnBrokenConnection(val fragment: CallContainerFragment, val id: String) : () -> Unit {

    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.connectionBroke(id)
        }
    }

}
