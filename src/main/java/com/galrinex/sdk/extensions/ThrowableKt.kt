package com.galrinex.sdk.extensions

import com.galrinex.sdk.ui.CallContainerFragment

/**
 * This only forwards to the debug listener and writes nothing to logcat.
 */
fun Throwable.logCs() {
    // send to our debug listener interface if we have one
    CallContainerFragment.debugListener?.logThrowable(this)
}
