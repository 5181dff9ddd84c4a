/*
 * Implements RoomSignalingEvents by appending every callback to one thread-safe queue as a pair of
 * its name and the argument it carried, or null when it has none. Tests either call next to wait
 * for one callback by name, dropping those before it, or poll events directly to check the exact
 * order and that nothing else arrived.
 */
package com.galrinex.sdk.api.signaling

import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Records each callback as "name" or "name:value", with the message it carried. */
class RecordingSignalingEvents : RoomSignalingEvents {
    /**
     * Unbounded, so adding never blocks the thread that calls back.
     */
    val events = LinkedBlockingQueue<Pair<String, Any?>>()

    /** The next callback with this name, skipping others; fails after 10 s. */
    fun next(name: String): Any? {
        while (true) {
            // Each poll waits up to 10 s, so the total wait grows while other callbacks keep
            // arriving. Skipped events are removed for good.
            val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
            if (event.first == name) return event.second
        }
    }

    private fun add(name: String, value: Any? = null) { events.add(name to value) }

    override fun onOutdatedVersion() = add("onOutdatedVersion")
    override fun onUnsupportedVersion() = add("onUnsupportedVersion")
    override fun onSocketOpen() = add("onSocketOpen")
    override fun onConnectedToRoom(params: SignalingParameters) = add("onConnectedToRoom", params)
    override fun onRemoteDescription(message: WebSocketMessage?) = add("onRemoteDescription", message)
    /**
     * The type argument is not recorded.
     */
    override fun onRemoteIceCandidate(message: WebSocketMessage?, type: String) = add("onRemoteIceCandidate", message)
    override fun onReconnected(message: String) = add("onReconnected", message)
    override fun onOutcomeQueueCallUpdate(position: Int) = add("onOutcomeQueueCallUpdate", position)
    override fun onReservedCodeNonExist() = add("onReservedCodeNonExist")
    override fun onReservedCodeUnreachable(webSocketResponse: WebSocketMessage) = add("onReservedCodeUnreachable", webSocketResponse)
    override fun onIncomeQueueCallUpdate(position: Int) = add("onIncomeQueueCallUpdate", position)
    override fun onRoomLockChanged(lock: Boolean) = add("onRoomLockChanged", lock)
    override fun onReceivedChatMessage(response: WebSocketMessage) = add("onReceivedChatMessage", response)
    override fun onIncomingRing(response: WebSocketMessage) = add("onIncomingRing", response)
    override fun onIncomingRinging() = add("onIncomingRinging")
    override fun onBrokenConnection(id: String) = add("onBrokenConnection", id)
    override fun onRingEnd(result: String) = add("onRingEnd", result)
    override fun onMuteStateChanged(response: WebSocketMessage) = add("onMuteStateChanged", response)
    override fun onMedia(response: WebSocketMessage) = add("onMedia", response)
    override fun onCallback(response: WebSocketMessage) = add("onCallback", response)
    override fun onTalking(id: String) = add("onTalking", id)
    /**
     * Both arguments go into one Pair, which the tests read back by destructuring.
     */
    override fun onRestart(params: SignalingParameters, isOfferer: Boolean) = add("onRestart", params to isOfferer)
    override fun onCallerLeft(id: String) = add("onCallerLeft", id)
    override fun updateVideoFitting(response: WebSocketMessage) = add("updateVideoFitting", response)
    override fun onChannelClose(response: WebSocketMessage?) = add("onChannelClose", response)
    override fun onChannelError(exception: Throwable) = add("onChannelError", exception)
    override fun onLineBusy(response: WebSocketMessage) = add("onLineBusy", response)
    override fun onCallTimeout(response: WebSocketMessage) = add("onCallTimeout", response)
    /**
     * Copied to a List so the recorded value equals listOf("r1") in asserts, since two arrays with
     * the same items are not equal.
     */
    override fun onRecordingInfo(response: Array<String>) = add("onRecordingInfo", response.toList())
    override fun onRecordingSpaceState(response: String) = add("onRecordingSpaceState", response)
    override fun onPongReceived() = add("onPongReceived")
    override fun onDestroy(result: String) = add("onDestroy", result)
}
