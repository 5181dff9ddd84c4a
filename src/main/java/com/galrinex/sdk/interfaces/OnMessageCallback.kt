/*
 * Receives each incoming message as a raw string.
 */
package com.galrinex.sdk.interfaces

interface OnMessageCallback {
    fun onMessage(message: String)
}
