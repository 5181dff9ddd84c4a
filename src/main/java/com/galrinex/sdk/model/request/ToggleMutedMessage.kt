/*
 * Carries the mute flag; type, declared in the body, stays out of equals and copy.
 */
package com.galrinex.sdk.model.request

data class ToggleMutedMessage(val muted: Boolean) {
    val type = SIG_SET_MUTE_STATE
}
