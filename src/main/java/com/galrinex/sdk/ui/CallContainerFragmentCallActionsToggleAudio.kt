package com.galrinex.sdk.ui

// Local microphone mute state changed by the user.
internal class CallContainerFragmentCallActionsToggleAudio(val fragment: CallContainerFragment, val enable: Boolean) : () -> Unit {

    override fun invoke() {
        // Toggles only on a mismatch, so a repeated request changes nothing.
        if (fragment.peerController.audioEnabled != enable) fragment.callFragment.toggleMute()
    }

}
