/*
 * Converts between signaling-socket traffic and SDK or WebRTC objects. The builder functions wrap
 * their arguments in request model objects and serialize them with the Gson the caller passes in.
 * The parse functions turn a received WebSocketMessage into WebRTC IceCandidate,
 * SessionDescription or SignalingParameters values. The object keeps no state, so its functions
 * can be called in any order and each result depends only on its arguments. Several builders fix
 * the message type string themselves, such as "restart", "restart_ready" or "new_description".
 */
package com.galrinex.sdk.api.signaling

import com.google.gson.Gson
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.request.ApiAuthMessage
import com.galrinex.sdk.model.request.ApiAuthRequestMessage
import com.galrinex.sdk.model.request.ChatMessageRequest
import com.galrinex.sdk.model.request.DeclineRequestMessage
import com.galrinex.sdk.model.request.GetStatusMessage
import com.galrinex.sdk.model.request.HangupRequestMessage
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.request.IceCandidateRequest
import com.galrinex.sdk.model.request.IceCandidateWrapper
import com.galrinex.sdk.model.request.JoinCodeRequestMessage
import com.galrinex.sdk.model.request.JoinFirstFromQueue
import com.galrinex.sdk.model.request.JoinRoomRequestMessage
import com.galrinex.sdk.model.request.LockRoomMessage
import com.galrinex.sdk.model.request.LoginRequestMessage
import com.galrinex.sdk.model.request.LogoutRequestMessage
import com.galrinex.sdk.model.request.NewDescriptionRequest
import com.galrinex.sdk.model.request.PingRequestMessage
import com.galrinex.sdk.model.request.ReconnectMessage
import com.galrinex.sdk.model.request.RecordingFocusMessage
import com.galrinex.sdk.model.request.RestartReadyRequestMessage
import com.galrinex.sdk.model.request.RestartRequestMessage
import com.galrinex.sdk.model.request.SessionDescriptionRequest
import com.galrinex.sdk.model.request.StartRecordingMessage
import com.galrinex.sdk.model.request.StopRecordingMessage
import com.galrinex.sdk.model.request.ToggleMutedMessage
import com.galrinex.sdk.model.request.UnlockRoomMessage
import com.galrinex.sdk.model.request.VideoFittingModeRequest
import com.galrinex.sdk.model.response.WebSocketMessage
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.util.HashMap

internal object WebSocketJsonParser {

    fun apiAuthJson(gson: Gson, clientId: String, signature: String, timestamp: Int): String =
        gson.toJson(ApiAuthMessage(clientId, signature, timestamp))

    fun apiAuthRequestJson(gson: Gson, timestamp: Int): String =
        gson.toJson(ApiAuthRequestMessage(timestamp))

    /**
     * Every chat message is sent with the fixed type "message".
     */
    fun chatMessageToJson(message: String, gson: Gson): String =
        gson.toJson(ChatMessageRequest("message", message))

    fun declineJson(gson: Gson, timestamp: Int): String =
        gson.toJson(DeclineRequestMessage(timestamp))

    fun getStatusJson(gson: Gson, timestamp: Int): String =
        gson.toJson(GetStatusMessage(timestamp))

    fun hangupJson(gson: Gson, timestamp: Int): String =
        gson.toJson(HangupRequestMessage(timestamp))

    fun joinFirstFromQueue(gson: Gson, timestamp: Int): String  =
        gson.toJson(JoinFirstFromQueue(timestamp))

    /**
     * Picks the message shape from parameters.isDirectCode(). A direct code yields a
     * JoinCodeRequestMessage that also carries the referrer, and any other value yields a
     * JoinRoomRequestMessage of type "join". Both send the channel identifier lowercased, so
     * "AbC1" goes out as "abc1", together with the GCM token, timestamp and codec map.
     */
    fun joinJson(
        gson: Gson,
        parameters: CallConnectionParameters,
        timestamp: Int,
        videoCodecs: HashMap<String, Int>
    ): String {
        val roomId = parameters.channelIdentifier.lowercase()
        val gcmToken = parameters.gcmToken

        val message = if (parameters.isDirectCode()) JoinCodeRequestMessage(
            gcmToken,
            roomId,
            parameters.referrer,
            timestamp,
            videoCodecs
        )
        else JoinRoomRequestMessage("join", roomId, gcmToken, timestamp, videoCodecs)

        return gson.toJson(message)
    }

    /**
     * Copies the four fields of the given candidate into a new IceCandidate, then wraps it in a
     * "new_ice_candidate" request addressed to the given channel.
     */
    fun localCandidateToJson(
        candidate: IceCandidate,
        gson: Gson,
        channel: String
    ): String = gson.toJson(
        IceCandidateRequest(
            "new_ice_candidate",
            IceCandidate(
                candidate.sdpMid,
                candidate.sdpMLineIndex,
                candidate.candidate,
                candidate.completed
            ),
            channel
        )
    )

    fun lockRoomJson(gson: Gson): String = gson.toJson(LockRoomMessage())

    fun loginJson(gcmToken: String, authToken: String, gson: Gson): String = gson.toJson(
        LoginRequestMessage(
            token = gcmToken,
            authToken = authToken
        )
    )

    fun logoutJson(gson: Gson): String = gson.toJson(
        LogoutRequestMessage()
    )

    /**
     * Rebuilds a remote candidate as an org.webrtc.IceCandidate, using index 0 when sdpMLineIndex
     * is missing. The completed flag is kept beside it in the wrapper, outside the WebRTC object.
     */
    fun parseRemoteIceCandidateWrapper(signalMessage: WebSocketMessage): IceCandidateWrapper =
        IceCandidateWrapper(
            org.webrtc.IceCandidate(
                signalMessage.candidate.sdpMid,
                signalMessage.candidate.sdpMLineIndex ?: 0,
                signalMessage.candidate.candidate
            ), signalMessage.candidate.completed
        )

    fun parseRoomParameters(
        signalMessage: WebSocketMessage,
        initiator: Boolean,
        url: String,
        recordingMode: Boolean
    ): SignalingParameters {
        // A missing username or credential is passed to the IceServer as an empty string.
        val iceServers = signalMessage.ice_servers.map { server ->
            PeerConnection.IceServer(
                server.url,
                server.username ?: "",
                server.credential ?: ""
            )
        }
        // Missing separated and pro flags default to false, and a missing protocolVersion defaults
        // to "1.0". The channel is force-unwrapped, so a room message without one throws
        // NullPointerException here.
        return SignalingParameters(
            initiator,
            url,
            iceServers,
            signalMessage.separated ?: false,
            signalMessage.channel!!,
            signalMessage.pro ?: false,
            signalMessage.protocolVersion ?: "1.0",
            signalMessage.partyOrder,
            recordingMode,
            signalMessage.code,
            signalMessage.accountIdForBranding
        )
    }

    /**
     * The wire type is uppercased to match the enum constant names, so "offer" becomes OFFER. A
     * type outside the enum makes valueOf throw IllegalArgumentException.
     */
    fun parseSessionDescription(signalMessage: WebSocketMessage): SessionDescription =
        SessionDescription(
            SessionDescription.Type.valueOf(signalMessage.sdp.type.uppercase()),
            signalMessage.sdp.sdp
        )

    fun pingJson(gson: Gson): String = gson.toJson(
        PingRequestMessage()
    )

    /**
     * The timestamp argument is sent in the call_id field of the reconnect message.
     */
    fun reconnectJson(gson: Gson, id: String, timestamp: Int): String = gson.toJson(
        ReconnectMessage(
            id = id,
            call_id = timestamp
        )
    )

    /**
     * The caller's message is serialized as given, without any wrapper.
     */
    fun recordingFocusJson(message: RecordingFocusMessage, gson: Gson): String =
        gson.toJson(message)

    fun restartJson(gson: Gson, channel: String): String =
        gson.toJson(RestartRequestMessage("restart", channel))

    fun restartReadyJson(gson: Gson, channel: String): String = gson.toJson(
        RestartReadyRequestMessage(
            "restart_ready",
            channel
        )
    )

    /**
     * canonicalForm yields the lowercase type name, for example "answer", which
     * parseSessionDescription uppercases again on receipt.
     */
    fun sdpToJson(sdp: SessionDescription, gson: Gson, channel: String): String = gson.toJson(
        NewDescriptionRequest(
            "new_description",
            SessionDescriptionRequest(
                sdp.type.canonicalForm(),
                sdp.description
            ),
            channel
        )
    )

    fun setMuteStateJson(gson: Gson, isMuted: Boolean): String =
        gson.toJson(ToggleMutedMessage(isMuted))

    fun startRecordingJson(gson: Gson, timestamp: Int, recordingLayout: String): String =
        gson.toJson(StartRecordingMessage(timestamp, recordingLayout))

    fun stopRecordingJson(gson: Gson, timestamp: Int): String =
        gson.toJson(StopRecordingMessage(timestamp))

    fun unlockRoomJson(gson: Gson): String = gson.toJson(
        UnlockRoomMessage()
    )

    fun videoFittingModeJson(gson: Gson): String = gson.toJson(
        VideoFittingModeRequest()
    )

}
