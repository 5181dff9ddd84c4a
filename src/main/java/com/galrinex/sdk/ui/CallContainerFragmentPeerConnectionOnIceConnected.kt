package com.galrinex.sdk.ui

// Agents are connected or reconnected.
internal class CallContainerFragmentPeerConnectionOnIceConnected(val fragment: CallContainerFragment) : () -> Unit {

    /**
     * Runs on the UI thread, posted by onIceConnected for the sender channel.
     */
    override fun invoke() {
        // Do not proceed if the user already left.
        if (CallContainerFragment.isActivityRunning) fragment.callConnected()
    }

}
