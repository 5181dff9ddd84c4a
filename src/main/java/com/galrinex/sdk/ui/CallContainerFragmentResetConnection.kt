/*
 * Rebuilds renderers, and also the peer controller unless only the sender was released. It then
 * wires the receiving channel's renderer, recreates the connections, checks the offer and can
 * signal restart readiness.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.model.connection.SignalingParameters

// Rebuilds the peer connection after a connection reset.
internal class CallContainerFragmentResetConnection(
    val fragment: CallContainerFragment,
    val releasedSenderOnly: Boolean,
    val speakerEnabled: Boolean,
    val params: SignalingParameters,
    val channel: String,
    val sendReady: Boolean
) : () -> Unit {

    override fun invoke() {
        fragment.createVideoRenderers()
        // When only the sender was released, the existing controller is kept and onCreate does not
        // run again.
        if (!releasedSenderOnly) fragment.peerController.onCreate(fragment.applicationContext, fragment.peerConnectionEvents, speakerEnabled)

        // Stored in the shared CallFragment field, which the next two steps read.
        CallFragment.receiverPeerConnectionChannel = fragment.callFragment.nonSenderChannel

        val nonSenderRenderer = fragment.callFragment.getRendererForChannel(CallFragment.receiverPeerConnectionChannel)

        fragment.peerController.updateStreamRenderer(
            CallFragment.receiverPeerConnectionChannel,
            nonSenderRenderer,
            CallFragment.isMultiparty()
        )

        // With no rootEglBase the connections are not recreated, yet the offer check and the
        // restart-ready signal still run.
        fragment.rootEglBase?.let {
            fragment.peerController.createAfterReset(params, it, fragment.callFragment.localRenderer, nonSenderRenderer)
        }

        fragment.peerController.checkOffer(params, this.channel)

        if (sendReady) fragment.socketClient?.sendRestartReady(this.channel)

        // Cleared last, so the next ICE disconnect is reported as a remote problem.
        fragment.wasLocalCameraToggled = false
    }

}
