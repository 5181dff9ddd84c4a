/*
 * Receives what the signalling connection reports: protocol version problems, socket open, room
 * join and restart with SignalingParameters, remote SDP and ICE, queue positions, ringing and lock
 * changes, chat, mute, media and talking updates, recording info, and channel close, error and
 * destroy. Most carry the raw WebSocketMessage, so implementers read the fields they need.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage

interface RoomSignalingEvents {

    fun onOutdatedVersion()

    fun onUnsupportedVersion()

    fun onSocketOpen()

    fun onConnectedToRoom(params: SignalingParameters)

    fun onRemoteDescription(message: WebSocketMessage?)

    fun onRemoteIceCandidate(message: WebSocketMessage?, type: String)

    fun onReconnected(message: String)

    fun onOutcomeQueueCallUpdate(position: Int)

    fun onReservedCodeNonExist()

    fun onReservedCodeUnreachable(webSocketResponse: WebSocketMessage)

    fun onIncomeQueueCallUpdate(position: Int)

    fun onRoomLockChanged(lock: Boolean)

    fun onReceivedChatMessage(response: WebSocketMessage)

    fun onIncomingRing(response: WebSocketMessage)

    fun onIncomingRinging()

    fun onBrokenConnection(id: String)

    fun onRingEnd(result: String)

    fun onMuteStateChanged(response: WebSocketMessage)

    fun onMedia(response: WebSocketMessage)

    fun onCallback(response: WebSocketMessage)

    fun onTalking(id: String)

    fun onRestart(params: SignalingParameters, isOfferer: Boolean)

    fun onCallerLeft(id: String)

    fun updateVideoFitting(response: WebSocketMessage)

    /**
     * The null default lets a close be reported without any server message.
     */
    fun onChannelClose(response: WebSocketMessage? = null)

    fun onChannelError(exception: Throwable)

    fun onLineBusy(response: WebSocketMessage)

    fun onCallTimeout(response: WebSocketMessage)

    fun onRecordingInfo(response: Array<String>)

    fun onRecordingSpaceState(response: String)

    fun onPongReceived()

    fun onDestroy(result: String)
}
