/*
 * Adapts the fragment's reconnect handler into a function forwarding each WebSocket message
 * unchanged.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

internal class ReconnectCallbackAction(
    private val fragment: CallContainerFragment
) : (WebSocketMessage) -> Unit {
    override fun invoke(message: WebSocketMessage) {
        fragment.handleReconnectCallback(message)
    }
}
