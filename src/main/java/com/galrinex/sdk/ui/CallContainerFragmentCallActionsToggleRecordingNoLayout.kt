/*
 * Starts or stops recording like the layout variant, but always passes
 * Galrinex.GRV_LAYOUT_MAXIMIZED as the layout.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.Galrinex

internal class CallContainerFragmentCallActionsToggleRecordingNoLayout(
        val fragment: CallContainerFragment,
        val enable: Boolean
) : () -> Unit {

    override fun invoke() {
        fragment.callFragment.toggleSDKRecording(enable, Galrinex.GRV_LAYOUT_MAXIMIZED)
    }

}
