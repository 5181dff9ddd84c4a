/*
 * Runs later and tells the call fragment that the caller on the given channel left, unless
 * destroyed.
 */
package com.galrinex.sdk.ui

internal class CallerLeftAction(
        private val fragment: CallContainerFragment,
        private val channel: String
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.callerLeft(channel)
        }
    }
}
