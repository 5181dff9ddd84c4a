/*
 * Runs later and passes the room's signaling parameters to onConnectedToRoomInternal, unless the
 * fragment was destroyed.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.connection.SignalingParameters

internal class ConnectedToRoomAction(
        private val fragment: CallContainerFragment,
        private val params: SignalingParameters
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.onConnectedToRoomInternal(params)
        }
    }
}
