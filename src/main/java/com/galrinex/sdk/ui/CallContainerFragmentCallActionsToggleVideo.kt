package com.galrinex.sdk.ui

// Local camera state changed by the user.
internal class CallContainerFragmentCallActionsToggleVideo(val fragment: CallContainerFragment, val enable: Boolean) : () -> Unit {

    override fun invoke() {
        // toggleCameraState flips the state, so it is called only on a mismatch.
        if (fragment.peerController.videoCallEnabled != enable) fragment.callFragment.toggleCameraState()
    }

}
