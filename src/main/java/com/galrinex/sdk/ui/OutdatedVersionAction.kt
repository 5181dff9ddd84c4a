package com.galrinex.sdk.ui

/**
 * Runs later and asks the fragment to try showing the outdated-version dialog, unless destroyed.
 */
internal class OutdatedVersionAction(private val fragment: CallContainerFragment) : () -> Unit {
    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.tryShowOutdatedVersionDialog()
        }
    }
}
