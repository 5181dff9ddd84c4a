/*
 * Forwards a recording on/off request and its layout value straight to the call fragment.
 */
package com.galrinex.sdk.ui

internal class CallContainerFragmentCallActionsToggleRecording(val fragment: CallContainerFragment, val enable: Boolean, val layout: Int) : () -> Unit {

    override fun invoke() {
        fragment.callFragment.toggleSDKRecording(enable, layout)
    }

}
