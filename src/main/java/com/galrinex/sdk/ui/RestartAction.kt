package com.galrinex.sdk.ui

import com.galrinex.sdk.model.connection.SignalingParameters

/**
 * Runs later and resets the connection with new signaling parameters and the sendReady flag,
 * unless the fragment was destroyed.
 */
internal class RestartAction(
        private val fragment: CallContainerFragment,
        private val params: SignalingParameters,
        private val sendReady: Boolean
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.resetConnection(params, sendReady)
        }
    }
}
