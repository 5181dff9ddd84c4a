/*
 * Turns a requested camera side into one toggle of the call fragment's camera.
 */
package com.galrinex.sdk.ui

// Switched either front or rear camera.
internal class CallContainerFragmentCallActionsSwitchCamera(val fragment: CallContainerFragment, val useFront: Boolean) : () -> Unit {

    override fun invoke() {
        // Does nothing while video is off or the camera already faces the requested side.
        if (fragment.peerController.videoCallEnabled && fragment.peerController.isFrontCamera != useFront) {
            fragment.callFragment.toggleFrontRearCamera()
        }
    }

}
