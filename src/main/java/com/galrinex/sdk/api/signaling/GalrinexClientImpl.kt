/*
 * Connects the SDK's signaling interface to one WebSocketClient. Outgoing requests are built as
 * JSON by WebSocketJsonParser inside one-shot Rx Observables and handed to the socket client.
 * Incoming text comes back through onMessage, is parsed into a WebSocketMessage and dispatched by
 * its type string to RoomSignalingEvents. The companion holds one instance at a time, created by
 * persistentClient and cleared by sendSocketLogout, plus the current listener and socket client
 * that every instance method reads. Login, join, API auth and reconnect store their parameters on
 * the socket client and then open a connection for the matching action, while the other requests
 * only emit a message through jsonObserver or sendJson.
 */
package com.galrinex.sdk.api.signaling

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import com.galrinex.sdk.Internals
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.interfaces.GalrinexClient
import com.galrinex.sdk.interfaces.OnMessageCallback
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.serverUrl
import com.galrinex.sdk.model.JsonMessage
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.request.RecordingFocusMessage
import com.galrinex.sdk.model.response.WebSocketMessage

import okhttp3.WebSocket

import java.security.MessageDigest

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.webrtc.SessionDescription

import rx.Observable
import rx.Observer

/**
 * The constructor is private, so instances come only from persistentClient. Each construction
 * replaces the companion's shared socket client and listener with ones tied to this instance.
 */
internal class GalrinexClientImpl private constructor(events: RoomSignalingEvents, context: Context) : GalrinexClient,
    OnMessageCallback {

    companion object {
        /**
         * Only for the package named here does this change Internals.isDebug. It hashes the first
         * signing certificate with the SHA message digest, Base64-encodes the hash and trims the
         * trailing line break that Base64.DEFAULT adds. Debug is turned on only when that text
         * equals one of the two signatures from Internals and debug was requested. For any other
         * package, Internals.isDebug keeps its current value.
         */
        private fun checkPackage(context: Context, debug: Boolean) {

            if (context.packageName == "com.galrinex.galrinex_android") {
                val signatures = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                val signature = signatures!![0]

                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim()

                val isOfficialGalrinex = context.packageName == "com.galrinex.galrinex_android" &&
                        (currentSignature == Internals.getGalrinexSignature() || currentSignature == Internals.getGalrinexDevSignature())

                Internals.isDebug = isOfficialGalrinex && debug
            }
        }

        /**
         * Singleton slot: it is non-null from the first persistentClient call until
         * sendSocketLogout clears it.
         */
        private var client: GalrinexClientImpl? = null

        var isDbg = false

        /**
         * Listener and socket client shared by all instance methods. They are set in init and
         * replaced through persistentClient or setSignalingEvents.
         */
        private var signalingEvents: RoomSignalingEvents? = null
        private var webSocketClient: WebSocketClient? = null

        /**
         * Creates the client once and runs checkPackage only at that moment. Later calls reuse the
         * client but swap in the given listener and push it to the existing socket client. The
         * debug default is read from Internals.isDebug, so without an explicit value checkPackage
         * can keep debug on or turn it off, but never turn it on.
         */
        fun persistentClient(
            roomSignalingEvents: RoomSignalingEvents,
            context: Context,
            debug: Boolean=Internals.isDebug
        ): GalrinexClientImpl {
            if (client == null) {
                checkPackage(context, debug)
                client = GalrinexClientImpl(roomSignalingEvents, context)
            }
            signalingEvents = roomSignalingEvents
            webSocketClient?.setSignalingEvents(signalingEvents!!)
            "Persistent client created".logCs()
            return client!!
        }

        /**
         * Type strings of incoming messages; each one is a branch of onMessage.
         */
        private const val BROKEN_CONNECTION = "broken_connection"
        private const val BUSY = "busy"
        private const val CALLEE_FOUND = "callee_found"
        private const val CALLER_JOINED = "caller_joined"
        private const val CALLER_LEFT = "caller_left"
        private const val CALL_TIMEOUT = "call_timeout"
        private const val CALLBACK = "callback"
        /**
         * Close status passed to the socket client; 1000 is the WebSocket normal-closure code.
         */
        const val CLOSE_SOCKET = 1000
        private const val DESTROY = "destroy"
        private const val END = "end"
        private const val ERROR = "error"
        private const val IDLE = "idle"
        private const val MEDIA = "media"
        private const val MESSAGE = "message"
        private const val NEW_DESCRIPTION = "new_description"
        private const val NEW_ICE_CANDIDATE = "new_ice_candidate"
        private const val NONEXIST = "nonexistent"
        private const val OUTDATED_PROTOCOL_VERSION = "outdated_protocol_version"
        private const val PONG = "pong"
        private const val QUEUED = "queued"
        private const val QUEUE_UPDATED = "queue_updated"
        private const val RECONNECTED = "reconnected"
        private const val RESTART = "restart"
        private const val RESTART_READY = "restart_ready"
        private const val RING = "ring"
        private const val RINGING = "ringing"
        private const val RING_END = "ring_end"
        private const val ROOM_LOCKED = "room_locked"
        private const val ROOM_UNLOCKED = "room_unlocked"
        private const val SET_MUTE_STATE = "set_mute_state"
        private const val STOPPED_TALKING = "stopped_talking"
        private const val TALKING = "talking"
        private const val UNREACHABLE = "unreachable"
        private const val UNSUPPORTED_PROTOCOL_VERSION = "unsupported_protocol_version"
        private const val VIDEO_FITTING_MODE = "set_video_fitting_mode"
        private const val RECORDING_INFO = "recording_info"
        private const val RECORDING_SPACE_STATE = "recording_space_state"
    }

    /**
     * One serializer, shared with WebSocketClient and used for most outgoing JSON; sendApiAuth
     * builds its own instead.
     */
    private val gson = Gson()
    /**
     * Used here only as a flag for tryRelogin; the socket client receives its own copy through
     * setLoginParameters.
     */
    private var loginParameters: LoginParameters? = null

    /**
     * Runs for every new instance, so the companion's listener and socket client always belong to
     * the latest instance. Passing this as the callback routes received text into onMessage.
     */
    init {
        signalingEvents = events
        webSocketClient = WebSocketClient(events, this, gson, context)
    }

    /**
     * Close socket channel
     */
    private fun closeSocketChannel() {
        "GalrinexClientImpl close socket channel".logCs()
        // Emits the code 1000 once; onNext closes the socket with it, and errors delivered to
        // onError reach the listener's onChannelError.
        Observable.just(CLOSE_SOCKET).subscribe(object : Observer<Int> {
            override fun onError(e: Throwable) {
                "GalrinexClientImpl closeSocketChannel error $e".logError()
                e.logCs()
                signalingEvents!!.onChannelError(e)
            }

            override fun onNext(int: Int?) {
                webSocketClient?.closeSocketChannel(int!!)
            }

            override fun onCompleted() {}
        })
    }

    /**
     * Parse [WebSocketMessage] and return [SignalingParameters]
     *
     * @param message   [WebSocketMessage] to parse
     * @param separated Is room is separated
     *
     * @return  [SignalingParameters] parsed from [WebSocketMessage]
     */
    private fun getRoomParameters(message: WebSocketMessage, separated: Boolean, p2p: Boolean): SignalingParameters {
        // The server URL is read from serverUrl() on every call, so each parse uses the current
        // value.
        return WebSocketJsonParser.parseRoomParameters(
            message,
            separated,
            serverUrl(),
            p2p
        )
    }

    /**
     * Send hangup and close socket channel afterwards if requested
     */
    private fun hangupCall(closeSocketChannel: Boolean, callId: Int) {
        "GalrinexClientImpl hangup call. Close socket? $closeSocketChannel".logCs()
        // Order matters here. just emits one item and then completes, so onNext sends the hangup
        // JSON before onCompleted closes the socket. For closeRoomConnection(true, 7), the hangup
        // for call 7 is sent first and then the socket closes with 1000; with false, only the
        // hangup goes out.
        Observable.just("hangup").map { WebSocketJsonParser.hangupJson(gson, callId) }.subscribe(object : Observer<String> {
            override fun onCompleted() {
                "GalrinexClientImpl completed $closeSocketChannel".logCs()
                if (closeSocketChannel) {
                    webSocketClient?.closeSocketChannel(CLOSE_SOCKET)
                }
            }

            override fun onError(e: Throwable) {
                "GalrinexClientImpl hangupCall $e".logError()
                e.logCs()
                signalingEvents!!.onChannelError(e)
            }

            override fun onNext(json: String) {
                "GalrinexClientImpl onNext $json".logCs()
                webSocketClient?.sendJson(json)
            }
        })
    }

    /*
----------------------------------------
Interface functions
----------------------------------------

 */

    override fun closeRoomConnection(closeSocket: Boolean, callId: Int) {
        "Close room connection $closeSocket".logCs()
        hangupCall(closeSocket, callId)
    }

    /**
     * Closes with code 1000 without sending a hangup, unlike closeRoomConnection;
     * disconnectFromRoom does the same.
     */
    override fun closeSocket() {
        closeSocketChannel()
    }

    fun declineCall(callId: Int) {
        "GalrinexClientImpl decline call".logCs()
        // Sends through sendJson directly rather than through jsonObserver, and reports failures
        // to onChannelError as hangupCall does.
        Observable.just("decline")
            .map { WebSocketJsonParser.declineJson(gson, callId) }
            .subscribe({ webSocketClient?.sendJson(it) }, {
                it.logCs()
                signalingEvents!!.onChannelError(it)
            })
    }
    override fun disconnectFromRoom() {
        closeSocketChannel()
    }

    /**
     * Null until the socket client holds a socket; sendSocketPing checks the same field.
     */
    fun getWebSocket(): WebSocket? {
        return webSocketClient?.webSocket
    }

    override fun joinFirstFromQueue(callId: Int) {
        // Pattern used by most senders: a null item whose map builds the JSON at subscription
        // time. The result is wrapped in JsonMessage and passed to the socket client's
        // jsonObserver, so an exception while building reaches that observer's onError.
        Observable.just<Any?>(null).map {
            JsonMessage(WebSocketJsonParser.joinFirstFromQueue(gson, callId))
        }.subscribe(webSocketClient?.jsonObserver)
    }

    /**
     * Stores the call parameters on the socket client before opening a connection for the join
     * action.
     */
    override fun joinRoom(connectionParameters: CallConnectionParameters, callId: Int) {
        webSocketClient?.setCallConnectionParameters(connectionParameters, callId)
        // task 0: connect to a call
        webSocketClient?.createOkHttpClient(serverUrl(), WebSocketClient.ACTION_JOIN)
    }

    override fun notifyIceConnectionChange(isConnected: Boolean) {
        // Losing ICE connectivity also ends the signaling socket with a normal closure, before
        // the client drops its reference to it.
        if (!isConnected) {
            webSocketClient?.closeSocketChannel(CLOSE_SOCKET)
        }
        // Forwarded for both states, after any close above.
        webSocketClient?.notifyIceConnectionChange(isConnected)
    }

    /**
     * Receive message from [WebSocketClient] and call appropriate [RoomSignalingEvents] action
     *
     * @param message   Message from [WebSocketClient]
     */
    override fun onMessage(message: String) {
        // Malformed JSON makes Gson throw here, and the exception leaves onMessage before any
        // listener call.
        val request = gson.fromJson(message, WebSocketMessage::class.java)
        // A message without a channel is treated as coming from sender, and the filled-in value is
        // written back so listeners see it.
        val channel = request.channel ?: "sender"
        request.channel = channel

        // Chat messages are not logged in full; only their type is logged on the next line.
        if (request.type != MESSAGE)
            "Receive message $message".logCs()
        "GalrinexClientImpl received signal ${request.type}, channel $channel, id ${request.id}".logCs()

        when (request.type) {
            // For these two types the id becomes the channel. Example: type caller_joined with id
            // a1 gives channel a1, separated false when absent, and p2p true. callee_found always
            // passes separated and p2p as false.
            CALLEE_FOUND -> {
                request.channel = request.id ?: "sender"
                signalingEvents!!.onConnectedToRoom(getRoomParameters(request, false, false))
            }
            CALLER_JOINED -> {
                request.channel = request.id ?: "sender"
                signalingEvents!!.onConnectedToRoom(getRoomParameters(request, request.separated ?: false, true))
            }
            CALLER_LEFT -> signalingEvents!!.onCallerLeft(request.id ?: "")
            MESSAGE -> signalingEvents!!.onReceivedChatMessage(request)
            NEW_ICE_CANDIDATE -> signalingEvents!!.onRemoteIceCandidate(request, channel)
            // restart and restart_ready both reach onRestart. restart uses separated false and
            // passes true; restart_ready uses separated true and passes false.
            RESTART -> signalingEvents!!.onRestart(getRoomParameters(request, false, false), true)
            RESTART_READY -> signalingEvents!!.onRestart(getRoomParameters(request, true, false), false)
            UNSUPPORTED_PROTOCOL_VERSION -> signalingEvents!!.onUnsupportedVersion()
            OUTDATED_PROTOCOL_VERSION -> signalingEvents!!.onOutdatedVersion()
            MEDIA -> signalingEvents!!.onMedia(request)
            NEW_DESCRIPTION -> signalingEvents!!.onRemoteDescription(request)
            CALLBACK -> signalingEvents!!.onCallback(request)
            ROOM_UNLOCKED -> signalingEvents!!.onRoomLockChanged(false)
            ROOM_LOCKED -> signalingEvents!!.onRoomLockChanged(true)
            // Branches using !! need that field in the message. If it is missing, a
            // NullPointerException leaves onMessage and the listener is not called.
            TALKING -> signalingEvents!!.onTalking(request.id!!)
            // stopped_talking, error and idle are accepted and ignored.
            STOPPED_TALKING -> { }
            RINGING -> signalingEvents!!.onIncomingRinging()
            RING -> signalingEvents!!.onIncomingRing(request)
            RING_END -> signalingEvents!!.onRingEnd(request.reason)
            QUEUED -> signalingEvents!!.onOutcomeQueueCallUpdate(request.order!!)
            END -> signalingEvents!!.onChannelClose(request)
            UNREACHABLE -> signalingEvents!!.onReservedCodeUnreachable(request)
            NONEXIST -> signalingEvents!!.onReservedCodeNonExist()
            BUSY -> signalingEvents!!.onLineBusy(request)
            CALL_TIMEOUT -> signalingEvents!!.onCallTimeout(request)
            QUEUE_UPDATED -> signalingEvents!!.onIncomeQueueCallUpdate(request.length!!)
            RECONNECTED -> signalingEvents!!.onReconnected(request.id!!)
            BROKEN_CONNECTION -> signalingEvents!!.onBrokenConnection(request.id!!)
            RECORDING_INFO -> signalingEvents!!.onRecordingInfo(request.recordingIds!!)
            RECORDING_SPACE_STATE -> signalingEvents!!.onRecordingSpaceState(request.state!!)
            ERROR -> { }
            IDLE -> { }
            PONG -> signalingEvents!!.onPongReceived()
            DESTROY -> signalingEvents!!.onDestroy(channel)
            SET_MUTE_STATE -> signalingEvents!!.onMuteStateChanged(request)
            VIDEO_FITTING_MODE -> signalingEvents!!.updateVideoFitting(request)
            else -> RuntimeException("GalrinexClientImpl Received wrong signal message type: ${request.type} $message").logCs()
        }
    }

    override fun sendApiAuth(clientId: String, signature: String, callId: Int) {
        // Uses a separate Gson with HTML escaping off, so characters such as = and & in the id or
        // signature are written literally. The shared gson would write them as unicode escapes.
        Observable.just<Any?>(null).map {
            JsonMessage(
                WebSocketJsonParser.apiAuthJson(
                    GsonBuilder().disableHtmlEscaping().create(),
                    clientId,
                    signature,
                    callId
                )
            )
        }.subscribe(webSocketClient?.jsonObserver)
    }

    /**
     * Stores the call id and opens a connection for the auth action; the credentials themselves
     * are sent later by sendApiAuth.
     */
    override fun sendApiAuthRequest(callId: Int) {
        webSocketClient?.setApiAuthRequestParameters(callId)
        // task 2: API authorization
        webSocketClient?.createOkHttpClient(serverUrl(), WebSocketClient.ACTION_AUTH)
    }

    override fun sendChatMessage(message: String) {
        "GalrinexClientImpl sending chat message".logCs()
        // The message text is the emitted item, and JsonMessage receives false as its second
        // argument, unlike the other senders.
        Observable.just(message).map { messageStr -> JsonMessage(WebSocketJsonParser.chatMessageToJson(messageStr, gson), false) }.subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendGetStatus(callId: Int) {
        Observable.just<Any?>(null).map {
            JsonMessage(WebSocketJsonParser.getStatusJson(gson, callId))
        }.subscribe(webSocketClient?.jsonObserver)
    }

    /**
     * Builds the same hangup JSON as hangupCall, but sends it through jsonObserver and never
     * closes the socket.
     */
    override fun sendHangup(callId: Int) {
        Observable.just<Any?>(null).map {
            JsonMessage(WebSocketJsonParser.hangupJson(gson, callId))
        }.subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendLocalIceCandidate(candidate: IceCandidate, channel: String) {
        // retry(5) resubscribes after an error while building the candidate JSON, so building is
        // tried up to six times before the error reaches the observer.
        Observable.just(candidate).map { JsonMessage(WebSocketJsonParser.localCandidateToJson(candidate, gson, channel)) }
            .retry(5)
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendLockRoom() {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.lockRoomJson(gson)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendRecordingFocusRequest(message: RecordingFocusMessage) {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.recordingFocusJson(message, gson)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendRestart(channel: String) {
        "GalrinexClientImpl send restart".logCs()
        // The shared gson is the emitted item, and the map uses it to build the restart JSON for
        // the given channel.
        Observable.just(gson).map { JsonMessage(WebSocketJsonParser.restartJson(it, channel)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendRestartReady(channel: String) {
        "GalrinexClientImpl send restart ready".logCs()
        Observable.just(gson).map { JsonMessage(WebSocketJsonParser.restartReadyJson(it, channel)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendSdp(sdp: SessionDescription, channel: String) {
        "GalrinexClientImpl send sdp. Channel $channel".logCs()
        Observable.just(sdp).map { JsonMessage(WebSocketJsonParser.sdpToJson(it, gson, channel)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendSetMuteState(muted: Boolean) {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.setMuteStateJson(gson, muted)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    /**
     * Keeps the parameters both here and on the socket client, then opens a connection for the
     * login action; tryRelogin depends on both.
     */
    override fun sendSocketLogin(loginParameters: LoginParameters) {
        "GalrinexClientImpl send socket login".logCs()
        this.loginParameters = loginParameters
        webSocketClient?.setLoginParameters(loginParameters)
        // task 1: login
        webSocketClient?.createOkHttpClient(serverUrl(), WebSocketClient.ACTION_LOGIN)
    }

    /**
     * Clearing client makes the next persistentClient build a new instance with a new socket
     * client and rerun checkPackage.
     */
    override fun sendSocketLogout(url: String) {
        loginParameters = null
        webSocketClient?.logUserOut()
        client = null
    }

    override fun sendSocketPing() {
        // Pings only when a socket exists; otherwise the call does nothing.
        if (webSocketClient?.webSocket != null) {
            webSocketClient?.actionPing()
        }
    }

    /**
     * Same order as login: the parameters are stored first, then a connection is opened for the
     * reconnect action.
     */
    override fun sendSocketReconnect(reconnectParameters: ReconnectParameters) {
        webSocketClient?.setReconnectParameters(reconnectParameters)
        // task 3: reconnect
        webSocketClient?.createOkHttpClient(serverUrl(), WebSocketClient.ACTION_RECONNECT)
    }

    override fun sendStartRecording(callId: Int, recordingLayout: String) {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.startRecordingJson(gson, callId, recordingLayout)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendStopRecording(callId: Int) {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.stopRecordingJson(gson, callId)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendUnlockRoom() {
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.unlockRoomJson(gson)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    override fun sendVideoFittingMode() {
        "GalrinexClientImpl send video fitting mode".logCs()
        Observable.just<Any?>(null).map { JsonMessage(WebSocketJsonParser.videoFittingModeJson( gson)) }
            .subscribe(webSocketClient?.jsonObserver)
    }

    /**
     * Replaces only the companion listener; unlike persistentClient, it does not update the socket
     * client's listener.
     */
    fun setSignalingEvents(roomSignalingEvents: RoomSignalingEvents) {
        GalrinexClientImpl.signalingEvents = roomSignalingEvents
    }

    /**
     * Reconnects with the login action only after a sendSocketLogin that no logout has undone. The
     * parameters used are the ones already given to the socket client.
     */
    override fun tryRelogin() {
        if (loginParameters != null)
            webSocketClient?.createOkHttpClient(serverUrl(), WebSocketClient.ACTION_LOGIN)
    }
}
