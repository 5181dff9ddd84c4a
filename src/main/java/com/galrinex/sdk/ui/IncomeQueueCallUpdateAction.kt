/*
 * Runs later and gives the call fragment the incoming queue length, unless the container was
 * destroyed.
 */
package com.galrinex.sdk.ui

internal class IncomeQueueCallUpdateAction(
        private val fragment: CallContainerFragment,
        private val length: Int
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onIncomeQueueCallUpdate(length)
        }
    }
}
