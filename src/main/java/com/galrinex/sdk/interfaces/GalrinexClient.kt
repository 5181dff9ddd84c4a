/*
 * Signalling client: socket login, reconnect, ping and logout, joining and leaving rooms and
 * queues, and messages for SDP, ICE candidates, mute, lock, chat, fitting mode, restarts, status
 * and recording. Many requests carry an Int id, while SDP, ICE and restart messages carry a String
 * channel id.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.request.RecordingFocusMessage

import org.webrtc.SessionDescription

interface GalrinexClient {

    fun closeSocket()

    fun joinRoom(params: CallConnectionParameters, roomId: Int)

    fun sendApiAuthRequest(id: Int)

    /**
     * Answers an api_auth_request with the client id and the signed token.
     */
    fun sendApiAuth(clientId: String, signature: String, id: Int)

    fun sendSocketLogin(params: LoginParameters)

    fun sendSocketReconnect(params: ReconnectParameters)

    fun joinFirstFromQueue(id: Int)

    fun disconnectFromRoom()

    fun sendLocalIceCandidate(candidate: IceCandidate, id: String)

    fun notifyIceConnectionChange(connected: Boolean)

    fun sendSdp(sdp: SessionDescription, id: String)

    fun closeRoomConnection(shouldReconnect: Boolean, id: Int)

    fun sendSetMuteState(enable: Boolean)

    fun sendLockRoom()

    fun sendUnlockRoom()

    fun sendHangup(id: Int)

    fun sendVideoFittingMode()

    fun sendChatMessage(message: String)

    fun sendRestart(id: String)

    fun sendRestartReady(id: String)

    fun tryRelogin()

    fun sendSocketPing()

    fun sendRecordingFocusRequest(message: RecordingFocusMessage)

    fun sendSocketLogout(url: String)

    fun sendStartRecording(remoteId: Int, origin: String)

    fun sendStopRecording(remoteId: Int)

    fun sendGetStatus(id: Int)
}
