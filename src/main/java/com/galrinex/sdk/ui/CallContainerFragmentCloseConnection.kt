/*
 * A connection-close callback that ignores its senderOnly flag and does nothing.
 */
package com.galrinex.sdk.ui

internal object CallContainerFragmentCloseConnection : (Boolean) -> Unit {

    override fun invoke(senderOnly: Boolean) {
        /* doNothing */
    }

}
