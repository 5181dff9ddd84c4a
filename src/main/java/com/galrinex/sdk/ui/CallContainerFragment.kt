/*
 * Runs one call from launch to exit. onCreate reads the arguments, builds the PeerController and
 * the signalling client and publishes callActions. When CallFragment reports its layout through
 * fragmentCreated, the call either joins at once or first has an auth token signed, then joins the
 * room. Signalling and control events are each posted to the UI thread as a task object that calls
 * back into the internal methods here. A request that expects a reply registers a handler in
 * callbacks under a fresh call_id, and callbackReceived runs and drops it. disconnect is the one
 * exit; its isDestroyed guard makes it run at most once.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galrinex.sdk.Galrinex
import com.galrinex.sdk.Internals
import com.galrinex.sdk.R
import com.galrinex.sdk.adapters.CallFragmentsAdapter
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.api.signaling.WebSocketJsonParser
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.showShareDialog
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.interfaces.CallActions
import com.galrinex.sdk.interfaces.GalrinexClient
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.GRV_EXTRA_APP_VERSION
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.model.GRV_EXTRA_IS_GALRINEX_APP
import com.galrinex.sdk.model.GRV_EXTRA_VIDEO_CALL
import com.galrinex.sdk.model.GRV_FULL_SCREEN
import com.galrinex.sdk.model.GRV_IS_SECURE_CALL_SCREEN
import com.galrinex.sdk.model.PeerController
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.leaveAMessageUrl
import com.galrinex.sdk.model.request.LeaveAMessageRequest
import com.galrinex.sdk.model.request.RecordingFocusMessage
import com.galrinex.sdk.model.response.CallbackResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.service.EXTRA_CALLER_NAME_KEY
import com.galrinex.sdk.service.OngoingCallService
import com.galrinex.sdk.utils.EventBus
import com.galrinex.sdk.utils.hardwareUtils.ProximitySensorController
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.webrtc.EglBase
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import java.io.IOException
import java.util.UUID

/**
 * The call: reads the launch extras, holds the signalling socket and the PeerController, hosts
 * CallFragment (the call screen) and runs the tasks the signalling and peer-connection events
 * post. It ends with the result intent (galrinex.CALL_DURATION, CALL_CODE, CALL_END_REASON,
 * MESSAGES_SENT, LEFT_MESSAGE_TO) and EventsListener.callEnd.
 */
class CallContainerFragment : Fragment() {

    companion object {
        // The extras of the launching intent (Galrinex.initCall) become the fragment arguments.
        fun getInstance(intent: Intent) = CallContainerFragment().apply { arguments = intent.extras }

        // Process-wide call state, reset when a call screen is created.
        var isOurConnectionOK = true
        /**
         * Set by callConnected, cleared by disconnect, and cleared again by onCreate so a new call
         * does not inherit it.
         */
        var iceConnected = false
        /**
         * True from onCreate until disconnect.
         */
        var isActivityRunning = false
        /**
         * Follows this fragment's onResume and onPause.
         */
        var isActivityInForeground = false
        var isGalrinexApp = false
        /**
         * Copied from the launch extras in onCreate; empty when the extra is absent.
         */
        var appVersion = ""
        var topAdHeight = 0
        var notifVisible = false
        /**
         * Both listeners are only used through ?., so while they are null the debug and call
         * events go nowhere.
         */
        var debugListener: Galrinex.DebugListener? = null
        var eventsListener: Galrinex.EventsListener? = null

        // Keep-alive ping period of the signalling socket and the delay between reconnect tries.
        private const val PING_INTERVAL = 10000L
        private const val RECONNECT_DELAY = 1000L
        // Controls hide after this long without a touch, once the call is established.
        private const val HIDE_UI_DELAY = 5000L
    }

    /**
     * Assigned in onViewCreated; disconnect checks ::callFragment.isInitialized before touching
     * it, since disconnect can run before a view exists.
     */
    lateinit var callFragment: CallFragment
    /**
     * Built in onCreate, so rootEglBase must not be read before that.
     */
    lateinit var peerController: PeerController
    lateinit var applicationContext: Context
    /**
     * Set in onCreate; every request goes through ?., so a null client turns sends into no-ops.
     */
    internal var socketClient: GalrinexClient? = null
    /**
     * Passed to peerController.onCreate as the receiver of peer-connection callbacks.
     */
    val peerConnectionEvents = CallContainerFragmentPeerConnectionEvents(this)
    /**
     * Created on first use, which is the PeerController construction in onCreate.
     */
    val repository by lazy(CallContainerFragmentRepository)
    val rootEglBase: EglBase? get() = peerController.rootEglBase
    /**
     * Kept apart from uiHandler so schedulePing can clear all of its own messages without dropping
     * the duration tick or hide timer.
     */
    val pingHandler = Handler(Looper.getMainLooper())
    /**
     * Carries the duration tick, the hide timer, reconnect retries and the end beep; disconnect
     * clears all of them.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Filled by bind and unsubscribed in disconnect.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * Set by the first disconnect; stops a second disconnect and any further reconnect tries.
     */
    var isDestroyed = false
    /**
     * Set by callConnected; decides the hang-up path in disconnectIfAppropriate and lets hideUi
     * act.
     */
    var isCallEstablished = false
    var wasLocalCameraToggled = false
    /**
     * Read and cleared in reconnected, so one restart goes out per set.
     */
    var shouldSendRestartOffer = false
    /**
     * A fresh random UUID for each fragment instance.
     */
    var streamId = UUID.randomUUID().toString()
    var wasSenderOfferSent = false
    /**
     * The last reason set wins; if it is still null at disconnect, the result reports
     * CallEndReason.USER.
     */
    var callEndReason: CallEndReason? = null
    var currentOrder = -1
    var allowSendOffer = false
    /**
     * The looping ringback, prepared but not started here; it is paused when the room connects or
     * ICE comes up and released in disconnect. MediaPlayer.create returns null when it fails,
     * hence the nullable type.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Played by playRecordingSound and scheduleEndSound, released in disconnect.
     */
    private var beepPlayer: MediaPlayer? = null
    /**
     * Its callback restarts the hide timer; it is torn down in disconnect.
     */
    private var proximitySensor: ProximitySensorController? = null

    // From the launch extras
    private var callCode = ""
    private var clientId = ""
    /**
     * Defaults to true. It decides whether disconnect finishes the activity or only removes this
     * fragment, and whether showSystemUi sets any flags.
     */
    private var isFullFragmentMode = true
    var isSecureCallScreen = false
    var isDirectCode = false
    var isUserPro = false
    var isOurApp = false
    var userToken: String? = null
    var userName = ""
    var sendCodeWithRing = false

    /**
     * Reads callFragment, so it is valid only after onViewCreated.
     */
    val isChatVisible get() = callFragment.isChatVisible()
    val shareableLink get() = "https://${getString(R.string.grv_galrinex_url)}/${callCode.removePrefix("@").lowercase()}"

    /**
     * Whole seconds since ICE connected, counted by durationTick.
     */
    private var callDuration = 0
    /**
     * Set to callCode only after a successful leave-a-message POST; otherwise stays empty in the
     * result.
     */
    private var leftMessageTo = ""
    /**
     * Makes fragmentCreated's setup run once.
     */
    private var isCallStarted = false
    /**
     * True while the controls are hidden; toggleCallControlViewVisibility flips it.
     */
    private var isFullscreen = false
    /**
     * Set by shouldHideUINext; while false, hideUi does nothing.
     */
    private var hideUINext = true
    /**
     * 0 means no reconnect is in progress; the first try stores its start time.
     */
    private var reconnectStarted = 0L
    /**
     * The last call_id handed out; the first request gets 1.
     */
    private var lastCallId = 0
    // Handlers of the "callback" replies, by the call_id of the request they answer.
    private val callbacks = HashMap<Int, (WebSocketMessage) -> Unit>()

    /**
     * First posted one second after callConnected and then reposts itself every second, so after
     * 65 ticks the screen shows 65; disconnect's removeCallbacksAndMessages stops it.
     */
    private val durationTick = object : Runnable {
        override fun run() {
            callDuration++
            callFragment.updateDuration(callDuration)
            uiHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Only hides the controls (isFullscreen goes from false to true); showing them again takes a
     * tap.
     */
    private val hideUi = Runnable {
        if (hideUINext && isCallEstablished && !isFullscreen) toggleCallControlViewVisibility()
    }

    // Every signalling event is handed to the UI thread as its task.
    private val signalingEvents = object : RoomSignalingEvents {
        override fun onOutdatedVersion() = runOnUiThread(OutdatedVersionAction(this@CallContainerFragment))
        override fun onUnsupportedVersion() = runOnUiThread(UnsupportedVersionAction(this@CallContainerFragment))
        // onSocketOpen and onPongReceived both restart the ping timer, so a ping follows 10 s
        // after the socket opens and 10 s after each pong.
        override fun onSocketOpen() = runOnUiThread { schedulePing() }
        override fun onConnectedToRoom(params: SignalingParameters) = runOnUiThread(ConnectedToRoomAction(this@CallContainerFragment, params))
        override fun onRemoteDescription(message: WebSocketMessage?) {
            // A null message is dropped without posting anything.
            message?.let { runOnUiThread(RemoteDescriptionAction(this@CallContainerFragment, it)) }
        }
        override fun onRemoteIceCandidate(message: WebSocketMessage?, type: String) {
            message?.let { runOnUiThread(RemoteIceCandidateAction(this@CallContainerFragment, it, type)) }
        }
        override fun onReconnected(message: String) = runOnUiThread(ReconnectedAction(this@CallContainerFragment, message))
        override fun onOutcomeQueueCallUpdate(position: Int) = runOnUiThread(OutcomeQueueCallUpdateAction(this@CallContainerFragment, position))
        override fun onReservedCodeNonExist() = runOnUiThread(ReservedCodeNonExistAction(this@CallContainerFragment))
        override fun onReservedCodeUnreachable(webSocketResponse: WebSocketMessage) = runOnUiThread(ReservedCodeUnreachableAction(this@CallContainerFragment, webSocketResponse))
        override fun onIncomeQueueCallUpdate(position: Int) = runOnUiThread(IncomeQueueCallUpdateAction(this@CallContainerFragment, position))
        override fun onRoomLockChanged(lock: Boolean) = runOnUiThread(RoomLockChangedAction(this@CallContainerFragment, lock))
        override fun onReceivedChatMessage(response: WebSocketMessage) = runOnUiThread(ReceivedChatMessageAction(this@CallContainerFragment, response))
        // Rings of other calls are not taken during a call.
        override fun onIncomingRing(response: WebSocketMessage) {}
        override fun onIncomingRinging() = runOnUiThread(IncomingRingingAction(this@CallContainerFragment))
        override fun onBrokenConnection(id: String) = runOnUiThread(CallContainerFragmentRoomSignalingOnBrokenConnection(this@CallContainerFragment, id))
        override fun onRingEnd(result: String) {}
        override fun onMuteStateChanged(response: WebSocketMessage) = runOnUiThread(MuteStateChangedAction(this@CallContainerFragment, response))
        override fun onMedia(response: WebSocketMessage) = runOnUiThread(MediaAction(this@CallContainerFragment, response))
        override fun onCallback(response: WebSocketMessage) = runOnUiThread(CallbackAction(this@CallContainerFragment, response))
        override fun onTalking(id: String) = runOnUiThread(TalkingAction(this@CallContainerFragment, id))
        // Re-negotiation for the channel in params; isOfferer tells which side makes the new
        // offer.
        override fun onRestart(params: SignalingParameters, isOfferer: Boolean) = runOnUiThread(RestartAction(this@CallContainerFragment, params, isOfferer))
        override fun onCallerLeft(id: String) = runOnUiThread(CallerLeftAction(this@CallContainerFragment, id))
        override fun updateVideoFitting(response: WebSocketMessage) = runOnUiThread(UpdateVideoFittingAction(this@CallContainerFragment, response))
        override fun onChannelClose(response: WebSocketMessage?) = runOnUiThread(ChannelCloseAction(this@CallContainerFragment, response))
        override fun onChannelError(exception: Throwable) = runOnUiThread(CallContainerFragmentReportError(exception, this@CallContainerFragment))
        override fun onLineBusy(response: WebSocketMessage) = runOnUiThread(LineBusyAction(response, this@CallContainerFragment))
        override fun onCallTimeout(response: WebSocketMessage) = runOnUiThread(CallTimeoutAction(this@CallContainerFragment, response))
        override fun onRecordingInfo(response: Array<String>) = runOnUiThread(RecordingInfoAction(this@CallContainerFragment, response))
        override fun onRecordingSpaceState(response: String) = runOnUiThread(RecordingSpaceStateAction(this@CallContainerFragment, response))
        override fun onPongReceived() = runOnUiThread { schedulePing() }
        // The server's destroy event, not this fragment's onDestroy.
        override fun onDestroy(result: String) = runOnUiThread(DestroyAction(this@CallContainerFragment, result))
    }

    // The public call controls (Galrinex.toggleAudio, ...) reach the call through these tasks.
    private val callActions = object : CallActions {
        // The app's answer to requestToSignApiAuthToken; the signature goes to the server, and
        // joining follows its reply.
        override fun tokenSigned(token: String) = runOnUiThread { sendApiAuth(token) }
        override fun toggleVideo(on: Boolean) = runOnUiThread(CallContainerFragmentCallActionsToggleVideo(this@CallContainerFragment, on))
        override fun toggleAudio(on: Boolean) = runOnUiThread(CallContainerFragmentCallActionsToggleAudio(this@CallContainerFragment, on))
        override fun switchCamera(on: Boolean) = runOnUiThread(CallContainerFragmentCallActionsSwitchCamera(this@CallContainerFragment, on))
        override fun toggleRecording(accept: Boolean) = runOnUiThread(CallContainerFragmentCallActionsToggleRecordingNoLayout(this@CallContainerFragment, accept))
        override fun toggleRecording(accept: Boolean, mode: Int) = runOnUiThread(CallContainerFragmentCallActionsToggleRecording(this@CallContainerFragment, accept, mode))
        override fun toggleRoomLock(enable: Boolean) = runOnUiThread(CallContainerFragmentCallActionsToggleRoomLock(this@CallContainerFragment, enable))
        // Ends the call the same way as the hang-up notification, with no error flag.
        override fun endCall() = runOnUiThread { disconnectWithoutBackgrounding() }
    }

    /**
     * Order matters: the extras are read first because PeerController needs the video flag, and
     * the signalling client and callActions are set before any screen exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applicationContext = requireContext().applicationContext
        val extras = requireArguments()
        callCode = extras.getString(Galrinex.GRV_RES_CALL_CODE, "")
        clientId = extras.getString(GRV_EXTRA_CLIENT_ID, "")
        isGalrinexApp = extras.getBoolean(GRV_EXTRA_IS_GALRINEX_APP)
        appVersion = extras.getString(GRV_EXTRA_APP_VERSION, "")
        isFullFragmentMode = extras.getBoolean(GRV_FULL_SCREEN, true)
        isSecureCallScreen = extras.getBoolean(GRV_IS_SECURE_CALL_SCREEN)
        isOurApp = isGalrinexApp
        // A "@handle" call code rings that user rather than opening a room.
        isDirectCode = callCode.startsWith("@")
        userName = extras.getString(Internals.EXTRA_USER_NAME, "")
        userToken = extras.getString(Internals.EXTRA_USER_TOKEN)
        sendCodeWithRing = extras.getBoolean(Internals.EXTRA_SEND_CODE_WITH_RING)

        // Resets the shared flags a previous call may have left behind.
        iceConnected = false
        isOurConnectionOK = true
        isActivityRunning = true

        // Video is on unless the launch extra says otherwise.
        peerController = PeerController(videoCallEnabled = extras.getBoolean(GRV_EXTRA_VIDEO_CALL, true), controlsRepository = repository)
        peerController.onCreate(applicationContext, peerConnectionEvents)
        socketClient = GalrinexClientImpl.persistentClient(signalingEvents, applicationContext)
        // Publishes the controls so the public API reaches this call; disconnect sets it back to
        // null.
        Internals.callActions = callActions

        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.grv_ringback)?.apply { isLooping = true }
        beepPlayer = MediaPlayer.create(applicationContext, R.raw.grv_beep)
        // Proximity changes count as activity, so the controls' hide timer restarts.
        proximitySensor = ProximitySensorController(applicationContext, Runnable { resetTimer() })
        // Hang-up from the ongoing-call notification
        bind(EventBus.listen(OngoingCallService.Action::class.java)) {
            if (it == OngoingCallService.Action.HANGUP) disconnectWithoutBackgrounding()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.grv_fragment_call_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager has a single page, the call screen.
        callFragment = CallFragment()
        val pager = view.findViewById<MyViewPager>(R.id.call_view_pager)
        pager.adapter = CallFragmentsAdapter(childFragmentManager, listOf(callFragment))
        pager.addOnPageChangeListener(CallContainerFragmentInitLayoutPageListener(Ref.IntRef(), pager))
        // Applies the full-screen layout flags once the view exists.
        showSystemUi()
    }

    override fun onResume() {
        super.onResume()
        isActivityInForeground = true
    }

    override fun onPause() {
        super.onPause()
        isActivityInForeground = false
    }

    /**
     * If the call already ended, disconnect's isDestroyed check makes this a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Leaving the screen in any other way than hanging up ends the call too.
        disconnectWithoutBackgrounding()
    }

    /**
     * When the fragment has no activity, the action is silently not run.
     */
    fun runOnUiThread(action: () -> Unit) {
        activity?.runOnUiThread(action)
    }

    // Subscribes until the call ends; the action runs on the UI thread.
    fun <T> bind(source: Observable<T>, action: (T) -> Unit) {
        // Errors of the stream are logged and end only that subscription; disconnect unsubscribes
        // all of them at once.
        subscriptions.add(source.observeOn(AndroidSchedulers.mainThread()).subscribe({ action(it) }, { it.logCs() }))
    }

    fun isFullFragmentMode() = isFullFragmentMode

    // Registers the reply handler of a request and returns the request's call_id.
    private fun callbackId(handler: ((WebSocketMessage) -> Unit)? = null): Int {
        // Every request consumes an id, with or without a handler; a reply to an id that has no
        // handler is ignored. Example: the first request of a call gets 1.
        lastCallId++
        handler?.let { callbacks[lastCallId] = it }
        return lastCallId
    }

    internal fun callbackReceived(message: WebSocketMessage) {
        // remove happens before invoke, so each handler runs at most once, and unknown or repeated
        // ids do nothing.
        callbacks.remove(message.call_id)?.invoke(message)
    }

    // CallFragment has laid out the call screen: renderers, local stream, then the call itself.
    internal fun fragmentCreated() {
        // CallFragment may report its layout more than once; only the first report starts the
        // call.
        if (isCallStarted) return
        isCallStarted = true
        createVideoRenderers()
        // The local stream starts only when the screen made a local renderer.
        callFragment.localRenderer?.let { peerController.initLocalStream(it) }
        peerController.refreshControlIcons()
        val extras = requireArguments()
        if (extras.getBoolean(Galrinex.GRV_EXTRA_DISABLE_CHAT)) callFragment.disableChat()
        // A queue length given at launch is shown before the server sends any update.
        if (extras.containsKey(Galrinex.GRV_INCOMING_QUEUE_LENGTH)) callFragment.onIncomeQueueCallUpdate(extras.getInt(Galrinex.GRV_INCOMING_QUEUE_LENGTH))
        // The Galrinex app joins at once; other apps first have the server's token signed.
        if (isGalrinexApp) joinRoom() else socketClient?.sendApiAuthRequest(callbackId(::apiAuthRequestCallback))
    }

    private fun apiAuthRequestCallback(message: WebSocketMessage) {
        // A failed auth request ends the call as INVALID_CREDENTIALS.
        if (message.error != null) return authFailed()
        // The server's token goes to the app as text; the signed result comes back through
        // CallActions.tokenSigned.
        eventsListener?.requestToSignApiAuthToken(message.result.toString())
    }

    // Galrinex.authorize(signature) → CallActions.tokenSigned
    private fun sendApiAuth(signature: String) {
        // Joining happens only after the server accepts the signature; any error ends the call.
        socketClient?.sendApiAuth(clientId, signature, callbackId { if (it.error == null) joinRoom() else authFailed() })
    }

    private fun authFailed() {
        callEndReason = CallEndReason.INVALID_CREDENTIALS
        // Ends with the error flag set, so callEnd reports isError true.
        disconnect(true)
    }

    private fun joinRoom() {
        val extras = requireArguments()
        // A handle travels as "name@"; a room code as typed.
        val directCode = if (isDirectCode) callCode.removePrefix("@") + "@" else ""
        val params = CallConnectionParameters(
            if (isDirectCode) directCode else callCode,
            extras.getString(Internals.EXTRA_GCM_TOKEN) ?: "",
            directCode,
            extras.getString(Internals.EXTRA_REFERRER) ?: ""
        )
        // The repository keeps the parameters for later use by the call controls.
        repository.initCallParams(params)
        socketClient?.joinRoom(params, callbackId(::joinCallback))
        // callInit gets true for an audio-only call.
        eventsListener?.callInit(!peerController.videoCallEnabled, callCode)
    }

    // The join reply: result {"type":"waiting"|..., "partyOrder", "code", "directCode"?}.
    private fun joinCallback(message: WebSocketMessage) {
        val error = message.error
        if (error != null) {
            // A repeated join attempt is ignored and the call keeps waiting. Any other error ends
            // the call, as INVALID_CREDENTIALS only when the error says so, otherwise with
            // whatever reason was set, or USER.
            if (error.isRepeatJoinAttempted) return
            if (error.isInvalidCredentials) callEndReason = CallEndReason.INVALID_CREDENTIALS
            return disconnect(true)
        }
        // The untyped result is turned into a JSON tree and back, to read it as a CallbackResult.
        val result = Gson().run { fromJson(toJsonTree(message.result), CallbackResult::class.java) }
        // The server's code wins; ours is used only when it sends none.
        val code = result.code ?: callCode
        // "waiting" means no other party yet; any other type means the call is already joined.
        if (result.type == "waiting") {
            callFragment.waitingReceived(result.partyOrder, code, 0)
            callFragment.handleIsUserPro()
        } else {
            callFragment.callJoined(result.partyOrder, code, result.directCode ?: "", "")
        }
    }

    // The other party is in the room (callee_found / caller_joined).
    internal fun onConnectedToRoomInternal(params: SignalingParameters) {
        // Someone answered, so the ringback stops.
        mediaPlayer?.pause()
        isUserPro = params.pro
        callFragment.handleIsUserPro()
        callFragment.connectedToRoom(params)
        callFragment.setupRoomBranding(params.accountIdForBranding ?: "")
        // Asks for the room status; CallFragment handles the reply.
        socketClient?.sendGetStatus(callbackId { callFragment.handleGetStatusCallback(it) })
        // The renderer and the receiver channel are both chosen from the channel the server named.
        peerController.onConnectedToRoomInternal(
            params,
            callFragment.getRendererForChannel(params.channel),
            CallFragment.getReceiverPeerConnectionChannel(params.channel)
        )
    }

    internal fun remoteIceCandidateReceived(message: WebSocketMessage, channel: String) {
        val candidate = WebSocketJsonParser.parseRemoteIceCandidateWrapper(message)
        // The end-of-candidates marker carries no candidate.
        if (candidate.completed == true) return
        peerController.addRemoteIceCandidate(candidate.iceCandidate, CallFragment.getReceiverPeerConnectionChannel(channel))
    }

    // ICE of the sender connection is up: the call is established.
    internal fun callConnected() {
        // Sets the shared flag as well as this call's own state.
        iceConnected = true
        isCallEstablished = true
        mediaPlayer?.pause()
        repository.notifyIceConnected(true)
        callFragment.callConnected()
        // The duration counter starts one second later.
        uiHandler.postDelayed(durationTick, 1000)
        // The ongoing-call notification shows the call code as the caller name.
        OngoingCallService.launch(applicationContext, hashMapOf<Any, Any>(EXTRA_CALLER_NAME_KEY to callCode))
        checkProximitySensor()
        resetTimer()
        eventsListener?.callEstablished(callCode)
    }

    internal fun createVideoRenderers() = callFragment.createFragmentVideoRenderers()

    internal fun chatMessageReceived(message: WebSocketMessage) {
        // Without a sender id the message is from the one other party of a 1:1 call.
        callFragment.chatMessageReceived(ChatMessage(message.message, true, message.from ?: callFragment.nonSenderChannel, message.partyOrder))
        // Vibrates for 200 ms per incoming message when the launch extra asks for it.
        if (requireArguments().getBoolean(Galrinex.GRV_EXTRA_VIBRATE_IN_CHAT)) {
            (applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
        }
    }

    internal fun sendChatMessage(message: ChatMessage) {
        // Only the text goes to the server.
        socketClient?.sendChatMessage(message.message)
    }

    internal fun destroyPeerConnection(channel: String) = peerController.destroyPeerConnection(channel)

    // Both the server's room_locked / room_unlocked and Galrinex.toggleRoomLock arrive here.
    internal fun roomLockChanged(locked: Boolean) {
        // A request is sent only when it differs from what the screen shows; the screen is updated
        // in either case, with 300L passed along.
        if (callFragment.isRoomLocked != locked) sendRoomLockChanged(locked)
        callFragment.onRoomLockChanged(locked, 300L)
    }

    internal fun sendRoomLockChanged(locked: Boolean) {
        if (locked) socketClient?.sendLockRoom() else socketClient?.sendUnlockRoom()
    }

    internal fun setMuteState(muted: Boolean) {
        socketClient?.sendSetMuteState(muted)
    }

    internal fun sendFocusMessage(channel: String) {
        // The reply is ignored, since no handler is registered.
        socketClient?.sendRecordingFocusRequest(RecordingFocusMessage(channel, callbackId()))
    }

    internal fun sendStartRecording(type: String) {
        // The reply goes to CallFragment, which handles success and failure.
        socketClient?.sendStartRecording(callbackId { callFragment.handleStartRecordingCallback(it) }, type)
    }

    internal fun sendStopRecording() {
        socketClient?.sendStopRecording(callbackId { callFragment.handleStopRecordingCallback(it) })
    }

    internal fun addQueuedFirstUserToCall() {
        // Admits the first caller waiting in the queue; the reply is ignored.
        socketClient?.joinFirstFromQueue(callbackId())
    }

    // The camera button: the local layout first, then the video track, then the callback.
    internal fun onClickDisableVideo(callback: () -> Unit) {
        // The screen changes first; the track toggles afterwards, and its completion is posted to
        // the UI thread before the screen and the callback are touched.
        callFragment.toggleDisableVideo(false)
        peerController.toggleVideo {
            runOnUiThread {
                callFragment.localCameraToggled(peerController.videoCallEnabled)
                callback()
            }
        }
    }

    internal fun localCameraEnabled(enabled: Boolean) = callFragment.localCameraEnabled(enabled)

    internal fun shareCallCode() {
        // The repository is told that the share dialog is in front.
        requireContext().showShareDialog(shareableLink)
        repository.notifySharingInFront(true)
    }

    // An offerer whose ICE failed asks the other side for a restart.
    internal fun reconnected(id: String) = runOnUiThread {
        callFragment.reconnected(id)
        // The flag is cleared before sending, so one ICE failure yields one restart.
        if (shouldSendRestartOffer) {
            shouldSendRestartOffer = false
            socketClient?.sendRestart(id)
        }
    }

    internal fun resetConnection(params: SignalingParameters, sendReady: Boolean) {
        // The speaker state is read before release and handed to the reset task, which runs after
        // release.
        val speakerEnabled = peerController.speakerEnabled()
        // Only the sender connection is released when the channel is "sender"; the callback says
        // what was released.
        peerController.release(params.channel == "sender") { releasedSenderOnly ->
            runOnUiThread(CallContainerFragmentResetConnection(this, releasedSenderOnly, speakerEnabled, params, params.channel, sendReady))
        }
    }

    // Our side of the connection went down or came back.
    internal fun connectionChanged(isOK: Boolean) {
        // Updates the shared flag, the server and the screen together.
        isOurConnectionOK = isOK
        socketClient?.notifyIceConnectionChange(isOK)
        callFragment.notifySocketConnectionStatusChanged(isOK)
    }

    // Retries the socket every second until the server's reconnection timeout has passed.
    internal fun tryReconnectingSocket() {
        // Nothing is retried once the call has ended.
        if (isDestroyed) return
        if (reconnectStarted == 0L) reconnectStarted = System.currentTimeMillis()
        // With a reconnection timeout of 20, the call ends on the first try that comes more than
        // 20000 ms after reconnectStarted.
        if (System.currentTimeMillis() - reconnectStarted > callFragment.getReconnectionTimeout() * 1000L) {
            return disconnectNoConnection()
        }
        uiHandler.postDelayed({
            // The call_id is taken when the delayed task runs, so it belongs to the request
            // actually sent.
            socketClient?.sendSocketReconnect(ReconnectParameters(callFragment.getOwnChannel(), callbackId(ReconnectCallbackAction(this))))
        }, RECONNECT_DELAY)
    }

    internal fun handleReconnectCallback(message: WebSocketMessage) {
        // A failed reconnect ends the call; a successful one clears reconnectStarted, so the next
        // outage gets its own full timeout.
        if (message.error != null) return disconnectNoConnection()
        reconnectStarted = 0L
        connectionChanged(true)
    }

    private fun schedulePing() {
        // Clearing first keeps at most one ping pending.
        pingHandler.removeCallbacksAndMessages(null)
        pingHandler.postDelayed({ socketClient?.sendSocketPing() }, PING_INTERVAL)
    }

    internal fun tryShowOutdatedVersionDialog() {
        // The launch extra can suppress the outdated-version dialog.
        if (!requireArguments().getBoolean(Galrinex.GRV_EXTRA_PREVENT_SHOWING_OUTDATED_PROTOCOL_WARNING)) {
            callFragment.showOutdatedVersionDialog()
        }
    }

    internal fun disconnectUnsupportedVersion() {
        callEndReason = CallEndReason.UNSUPPORTED_PROTOCOL_VERSION
        disconnectWithoutBackgrounding()
    }

    // The called handle is busy or unreachable: leave a message when the server offers a token.
    internal fun directCodeBusy(token: String?) {
        // The reason is recorded but the call stays open until a message is sent or dismissed.
        callEndReason = CallEndReason.HANDLE_BUSY
        callFragment.setupLeaveAMessage(token)
    }

    internal fun directCodeUnreachable(token: String?) {
        callEndReason = CallEndReason.HANDLE_UNREACHABLE
        callFragment.setupLeaveAMessage(token)
    }

    internal fun trySendMessage(request: LeaveAMessageRequest) {
        // The request runs on its own thread because OkHttp's execute blocks, and Android forbids
        // network calls on the main thread.
        Thread {
            try {
                val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
                val response = OkHttpClient().newCall(Request.Builder().url(leaveAMessageUrl()).post(body).build()).execute()
                // Only a successful response records the recipient for the result.
                if (response.isSuccessful) leftMessageTo = callCode
                response.close()
            } catch (e: IOException) {
                e.logCs()
            }
            // Whatever the response, the call ends afterwards on the UI thread.
            runOnUiThread { disconnectWithoutBackgrounding() }
        }.start()
    }

    internal fun dismissLeaveMessage() = disconnectWithoutBackgrounding()

    internal fun returnFromChat() = callFragment.returnFromChat()

    // The hang-up button. While a handle is still ringing, the server's reply may offer leaving
    // a message (CallFragment.handleHangupCallback).
    internal fun disconnectIfAppropriate() {
        // A handle that is still ringing is hung up through the server so that its reply can offer
        // leaving a message; otherwise the call ends at once.
        if (isDirectCode && !isCallEstablished) {
            socketClient?.sendHangup(callbackId { callFragment.handleHangupCallback(it) })
        } else {
            disconnectWithoutBackgrounding()
        }
    }

    internal fun disconnectNoConnection() {
        callEndReason = CallEndReason.NO_CONNECTION
        disconnectWithoutBackgrounding()
    }

    internal fun disconnectWithoutBackgrounding() = disconnect(false)

    // Ends the call once: hang-up, media and services closed, then the result goes to the caller.
    internal fun disconnect(isError: Boolean) {
        // Marks the call ended first, so nothing below runs twice.
        if (isDestroyed) return
        isDestroyed = true
        "CallContainerFragment disconnect, reason $callEndReason".logCs()
        // Public controls stop reaching this call from here on.
        Internals.callActions = null
        iceConnected = false
        isActivityRunning = false
        // Drops the pending ping and every queued UI task: tick, hide timer, reconnect try and end
        // beep.
        pingHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        subscriptions.unsubscribe()
        mediaPlayer?.release()
        beepPlayer?.release()
        proximitySensor?.tearDown()
        OngoingCallService.abort(applicationContext)
        peerController.setPeerConnectionClosing()
        // Renderers are released only when the call screen exists and is still attached.
        if (::callFragment.isInitialized && callFragment.isAdded) callFragment.releaseRenderers(true, "")
        peerController.release(false, CallContainerFragmentCloseConnection)
        // A close request without a handler, so its reply is ignored.
        socketClient?.closeRoomConnection(true, callbackId())

        val data = Intent()
            .putExtra(Galrinex.GRV_RES_CALL_DURATION, callDuration)
            .putExtra(Galrinex.GRV_RES_CALL_CODE, callCode)
            .putExtra(Galrinex.GRV_RES_CALL_END_REASON, callEndReason ?: CallEndReason.USER)
            .putExtra(Galrinex.GRV_RES_MESSAGES_SENT, if (::callFragment.isInitialized) callFragment.getChatMessages().count { !it.incoming } else 0)
            .putExtra(Galrinex.GRV_RES_LEFT_MESSAGE_TO, leftMessageTo)
        // The listener hears the result before the activity or fragment goes away.
        eventsListener?.callEnd(data, isError)
        activity?.let {
            // In full mode the activity finishes with RESULT_OK and the result; when embedded,
            // only this fragment is removed, with state loss allowed since the end can come after
            // the state is saved.
            if (isFullFragmentMode) {
                it.setResult(Activity.RESULT_OK, data)
                it.finish()
            } else if (isAdded) {
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
    }

    // Controls: a tap on the call toggles them, and they hide by themselves after a while.
    internal fun toggleCallControlViewVisibility() {
        // Each tap also restarts the hide timer.
        isFullscreen = !isFullscreen
        callFragment.fullscreenToggled(isFullscreen)
        resetTimer()
    }

    internal fun resetTimer() {
        uiHandler.removeCallbacks(hideUi)
        // The controls hide 5 s after the last reset unless reset again.
        uiHandler.postDelayed(hideUi, HIDE_UI_DELAY)
    }

    internal fun shouldHideUINext(hide: Boolean) {
        // Restarts the timer so the new setting applies from now.
        hideUINext = hide
        resetTimer()
    }

    // Full screen the call draws under the status and navigation bars.
    internal fun showSystemUi() {
        if (isFullFragmentMode) {
            // Lays the call out under the status and navigation bars; in embedded mode nothing
            // changes.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    internal fun removeUiFlags() {
        // Clears every layout flag set by showSystemUi.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    // The screen goes dark near the ear only in an audio call with the chat closed.
    internal fun checkProximitySensor() {
        // Example: an audio call with the chat closed passes true; any video call passes false.
        proximitySensor?.updateProximitySensorMode(!peerController.videoCallEnabled && !isChatVisible)
    }

    internal fun playRecordingSound() {
        // Played as the cue for recording.
        beepPlayer?.start()
    }

    internal fun scheduleEndSound() {
        // The beep plays 500 ms later; disconnect drops it if it has not played yet.
        uiHandler.postDelayed({ beepPlayer?.start() }, 500)
    }
}
