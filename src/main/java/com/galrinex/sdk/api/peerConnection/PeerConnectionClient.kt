/*
 * Manages WebRTC call media through one shared instance. It builds the factory, the local audio
 * and video tracks, and one peer connection per channel string. Only the "sender" channel carries
 * local tracks. Most public methods post work to a single-thread executor, so the internal methods
 * run one at a time in submission order and share the mutable fields below.
 * createPeerConnectionFactory must run first, because later steps dereference the factory, context
 * and parameters it stores. After that come the local stream and connection setup, offers,
 * answers, candidates and remote descriptions. close then tears down either the sender connection
 * alone or everything. Each channel's connection, SDP observer and PeerConnectionController live
 * together in one PeerConnectionWrapper.
 */
package com.galrinex.sdk.api.peerConnection

import android.content.Context
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.helpers.MySharedPrefs
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.connection.PeerConnectionParameters
import com.galrinex.sdk.model.connection.PeerConnectionWrapper
import com.galrinex.sdk.utils.SessionDescriptionParser
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import logging.Logger
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.voiceengine.WebRtcAudioManager
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * PeerConnectionController handles a channel with this name differently: it ignores the streams
 * passed to onAddTrack, and when incoming video goes away it invokes the callback given to
 * initNewPeerConnection.
 */
const val TEST: String = "test"

/**
 * Peer connection client implementation.
 *
 *
 * Most work is run on a single-thread executor.
 * This class is a singleton.
 */
class PeerConnectionClient private constructor() {
    /**
     * All queued tasks run serially on this one thread, so tasks posted earlier finish before
     * later ones start.
     */
    private val executor: ExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var factory: PeerConnectionFactory? = null
    private var videoCapturer: CameraVideoCapturer? = null
    /**
     * Set by stopVideoSource and cleared by startVideoSource, so each of them acts only once per
     * stop/start cycle.
     */
    private var videoCapturerStopped: Boolean = false
    /**
     * Set by reportError and cleared only when the factory is recreated. While it is set, new
     * connections, offers, answers, remote descriptions and video renegotiation are skipped.
     */
    private var isError: Boolean = false
    private var events: PeerConnectionEvents? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null

    private var mediaStream: MediaStream? = null
    private var pcConstraints: MediaConstraints? = null
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var videoFps: Int = 0
    private var audioConstraints: MediaConstraints? = null
    private var sdpMediaConstraints: MediaConstraints? = null
    private var peerConnectionParameters: PeerConnectionParameters? = null
    // Context is for accessing the APIs in a global runtime environment
    private var context: Context? = null
    private var options: PeerConnectionFactory.Options? = null
    private var audioEnabled: Boolean = false

    /**
     * Keyed by channel name. Entries are added by initNewPeerConnection and removed by
     * closeInternal. A wrapper can exist with a null peerConnection before the executor builds the
     * connection.
     */
    var peerConnections: MutableMap<String, PeerConnectionWrapper> = hashMapOf()

    // Video source, used by local stream setup
    private var videoSource: VideoSource? = null
    private var renderVideo: Boolean = false
    private var audioSource: AudioSource? = null

    /**
     * Sinks currently attached to localVideoTrack; each key maps to itself. It lets
     * createVideoTrack detach them before the old track is disposed.
     */
    private val videoRenderers: MutableMap<VideoSink, VideoSink> = HashMap()
    /**
     * Sinks the caller wants on local video. They are reattached to every newly created local
     * video track.
     */
    private val localRenderers: HashSet<VideoSink> = HashSet()
    private var currentCamera: String? = null
    /**
     * Holds at most two names: the first front-facing camera, then the first back-facing one found
     * by createCapturer.
     */
    private val availableCameras: MutableList<String> = ArrayList()

    /**
     * A null track is skipped, for example when video is off and localVideoTrack was never
     * created.
     */
    private fun addTrack(pc: PeerConnection, track: MediaStreamTrack?) {
        if (track != null) {
            pc.addTrack(track)
        }
    }

    /**
     * Adds the local tracks to the sender connection. Without video, a receive-only
     * video transceiver is added instead if there is none yet.
     */
    private fun addTrackToPeerConnection(channel: String) {
        logDebug("PeerConnectionClient addTrackToPeerConnection $mediaStream")
        // Ensures a wrapper exists. For non-sender channels this is the only effect.
        if (peerConnections[channel] == null) initNewPeerConnection(channel)
        if (channel == "sender") {
            // The local stream is built lazily the first time the sender connection needs tracks.
            if (mediaStream == null) initMediaStream()

            val peerConnectionWrapper: PeerConnectionWrapper = peerConnections[channel]!!
            val pc = peerConnectionWrapper.peerConnection

            addTrack(pc!!, localAudioTrack)

            // With video enabled, the camera track is sent. Otherwise a receive-only video
            // transceiver is added once, so the offer still asks for remote video; the check stops
            // repeated renegotiations from stacking extra transceivers.
            when {
                peerConnectionParameters?.videoCallEnabled == true -> {
                    addTrack(pc, localVideoTrack)
                }
                !pc.transceivers.any { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO } -> {
                    pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                }
            }
            peerConnectionWrapper.sdpObserver.streamChanged = true
        }
    }

    private fun addVideoTrack() {
        // Does nothing for audio-only calls.
        if (!peerConnectionParameters!!.videoCallEnabled) return
        logDebug("PeerConnectionClient addVideoTrack")
        if (videoCapturer == null) {
            if (peerConnectionParameters!!.useCamera2) {
                // The Camera2 path needs texture capture. Without it no capturer is created, and
                // the null check below reports "Failed to open camera".
                if (!peerConnectionParameters!!.captureToTexture) return
                Logger.log("Creating capturer using camera2 API.")
                createCapturer(Camera2Enumerator(context!!))
            } else {
                Logger.log("Creating capturer using camera1 API.")
                createCapturer(Camera1Enumerator(peerConnectionParameters!!.captureToTexture))
            }
        }

        val capturer = videoCapturer
        if (capturer == null) {
            reportError("Failed to open camera")
            return
        }
        // Removing the previous track first keeps the stream at a single video track when video is
        // rebuilt.
        if (localVideoTrack != null) mediaStream!!.removeTrack(localVideoTrack!!)
        createVideoTrack()
        mediaStream!!.addTrack(localVideoTrack!!)
    }

    /**
     * Runs on the executor. With senderOnly, only the "sender" connection is closed and the shared
     * media sources stay alive. Otherwise every connection is closed and the audio source,
     * capturer, video source, factory reference and options are released too.
     */
    private fun closeInternal(senderOnly: Boolean, callback: (Boolean) -> Unit) {
        // Channel names are collected here and removed after the loop, because removing map
        // entries while iterating its keys would throw ConcurrentModificationException.
        val sentToClose = ArrayList<String>()
        logDebug("PeerConnectionClient closing internal $senderOnly")
        for (peerConnectionChannel in peerConnections.keys) {
            try {
                if (senderOnly && peerConnectionChannel != "sender")
                    continue
                logDebug("PeerConnectionClient close internal $peerConnectionChannel")
                sentToClose.add(peerConnectionChannel)
                val pcWrapper = peerConnections[peerConnectionChannel]
                pcWrapper?.peerConnection?.run {
                    // Removes every RTP sender before the native connection is disposed.
                    removeTrack(this)
                    dispose()
                    peerConnections[peerConnectionChannel]?.peerConnection = null
                }
            } catch (ex: Exception) {
                logDebug("PeerConnectionClient close error")
                ex.printStackTrace()
            }
        }

        if (!senderOnly) {
            logDebug("PeerConnectionClient closing audio source")
            if (audioSource != null) {
                audioSource?.dispose()
                audioSource = null
            }

            logDebug("PeerConnectionClient stopping capture")
            if (videoCapturer != null) {
                try {
                    videoCapturer?.stopCapture()
                } catch (e: InterruptedException) {
                    logError("PeerConnectionClient videocapturer stop $e")
                    e.logCs()
                    // Rethrowing ends the task here, so the video source and factory are not
                    // released, the map entries are not removed and the callback is not called.
                    throw RuntimeException(e)
                }
                if (videoCapturer != null) {
                    videoCapturer?.dispose()
                    videoCapturer = null
                }
            }

            logDebug("PeerConnectionClient closing video source")
            if (videoSource != null) {
                videoSource?.dispose()
                videoSource = null
            }

            logDebug("PeerConnectionClient closing peer connection factory")
            if (factory != null) {
                factory = null
            }

            options = null
        }

        logDebug("PeerConnectionClient clearing peer connections holder")
        for (peerConnectionChannel in sentToClose) {
            peerConnections.remove(peerConnectionChannel)
        }

        logDebug("PeerConnectionClient closing peer connection done")
        // The callback receives the senderOnly flag, so the caller can tell a partial close from a
        // full one.
        callback(senderOnly)
    }

    private fun createAudioTrack() {
        logDebug("PeerConnectionClient createAudioTrack")
        // Needs the factory from createPeerConnectionFactory and audioConstraints from
        // createMediaConstraintsInternal. It overwrites any earlier audioSource reference.
        audioSource = factory!!.createAudioSource(audioConstraints)

        localAudioTrack = factory!!.createAudioTrack(AUDIO_TRACK_ID, audioSource!!)
    }

    /**
     * Prefers the front camera and falls back to the back one. For example, with devices "0"
     * (back) and "1" (front), availableCameras becomes ["1", "0"] and capture opens "1".
     */
    private fun createCapturer(enumerator: CameraEnumerator) {
        availableCameras.clear()
        Logger.log("Looking for front facing camera.")
        var frontCamera: String? = null
        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                frontCamera = deviceName; break
            }
        }
        if (frontCamera != null)
            availableCameras.add(frontCamera)

        var backCamera: String? = null
        Logger.log("Looking for back facing camera.")
        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                backCamera = deviceName
                break
            }
        }
        if (backCamera != null)
            availableCameras.add(backCamera)


        if (frontCamera != null) {
            logDebug("peerConnectionClient createCapturer front")
            videoCapturer = enumerator.createCapturer(frontCamera, null)
            currentCamera = frontCamera
        } else {
            logDebug("peerConnectionClient createCapturer back")
            videoCapturer = enumerator.createCapturer(backCamera, null)
            currentCamera = backCamera
        }
    }

    /**
     * Rebuilds every constraint object on each call. Video size and frame rate are only set for
     * video calls; otherwise earlier values stay, which are zero before any video call.
     */
    private fun createMediaConstraintsInternal() {
        logDebug("PeerConnectionClient createMediaConstraintsInternal")
        pcConstraints = MediaConstraints()
        pcConstraints!!.optional.add(MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"))

        // Create video constraints if video call is enabled.
        if (peerConnectionParameters!!.videoCallEnabled) {
            videoWidth = DEFAULT_VIDEO_WIDTH
            videoHeight = DEFAULT_VIDEO_HEIGHT
            videoFps = DEFAULT_VIDEO_FPS
        }
        audioConstraints = MediaConstraints()

        // Add audio processing constraints.
        audioConstraints?.mandatory?.run {
           add(MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"))
           add(MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"))
        }

        // Left empty here. getRTCConfig later points sdpMediaConstraints at pcConstraints.
        sdpMediaConstraints = MediaConstraints()
    }

    private fun createPeerConnectionFactoryInternal(context: Context, baseContext: EglBase.Context) {
        logDebug("PeerConnectionClient createPeerConnectionFactoryInternal. Use video: ${peerConnectionParameters?.videoCallEnabled}")
        // A new factory clears any earlier error, so operations blocked by reportError can run
        // again.
        isError = false

        // Initialize field trials.
        val initializationOptions: PeerConnectionFactory.InitializationOptions = PeerConnectionFactory.InitializationOptions.builder(context).setFieldTrials(FIELD_TRIAL_AUTOMATIC_RESIZE).createInitializationOptions()

        // These static switches choose WebRTC's own echo cancellation, noise suppression and gain
        // control over the platform effects, and allow OpenSL ES on all devices. They must be set
        // before the factory is built.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false)
        PeerConnectionFactory.initialize(initializationOptions)

        if (options != null) logDebug("Factory networkIgnoreMask option: ${options?.networkIgnoreMask}")

        val enableH264HighProfile = true
        // The second argument enables the Intel VP8 hardware encoder. The encoder shares the
        // caller's EGL context for texture frames.
        val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(baseContext, true, enableH264HighProfile)
        val defaultVideoDecoderFactory = DefaultVideoDecoderFactory(baseContext)

        val mySharedPrefs = MySharedPrefs(context)
        // Records whether the encoder factory offers H264, so other parts of the SDK can read it
        // from preferences.
        mySharedPrefs.h264Support = defaultVideoEncoderFactory.supportedCodecs.map { it.name }.contains("H264")

        factory = PeerConnectionFactory.builder().setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).setOptions(options).createPeerConnectionFactory()
        logDebug("Peer connection factory created.")
    }

    private fun createPeerConnectionInternal(channel: String) {
        logDebug("PeerConnectionClient createPeerConnectionInternal")
        // Returns quietly when createPeerConnectionFactory has not run or an error was reported.
        if (factory == null || isError) {
            logError("PeerConnectionClient factory is not created")
            return
        }
        val rtcConfig = getRTCConfig(channel)

        // The channel's PeerConnectionController becomes the connection's observer, so ICE,
        // signaling and track callbacks for this channel go there. The wrapper must already exist,
        // as createPeerConnection ensures.
        val connection = factory!!.createPeerConnection(
                        rtcConfig,
                        peerConnections[channel]!!.pcObserver
                )!!
        peerConnections[channel]!!.peerConnection = connection

        // Native tracing and info-level logging are switched on each time a connection is built.
        Logging.enableTracing(
                "logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT)
        )
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO)

        // For "sender", this attaches the local tracks before the SDP observer receives the
        // connection.
        addTrackToPeerConnection(channel)
        peerConnections[channel]!!.sdpObserver.createPeerConnectionInternal(connection)
        logDebug("PeerConnectionClient peer connection created")
    }

    private fun createVideoTrack() {
        logDebug("PeerConnectionClient createVideoTrack")
        // The video source is created and capture started only once. Later calls reuse the running
        // source and only replace the track.
        if (videoSource == null) {
            videoSource = factory!!.createVideoSource(videoCapturer!!.isScreencast())
            initCapture()
            videoCapturer!!.startCapture(videoWidth, videoHeight, videoFps)
        }

        // First we need to be sure that ViewRenderers are released
        if (videoRenderers.isNotEmpty()) {
            localVideoTrack?.run {
                for ((_, item) in videoRenderers.entries)
                    removeSink(item)
                dispose()
            }
        }
        localVideoTrack = factory!!.createVideoTrack(VIDEO_TRACK_ID, videoSource!!)
        // renderVideo is set to true in createPeerConnectionFactory, so new tracks start enabled.
        localVideoTrack!!.setEnabled(renderVideo)
        for (localRenderer in localRenderers) {
            videoRenderers[localRenderer] = localRenderer
            localVideoTrack!!.addSink(localRenderer)
        }
    }

    /**
     * Uses the channel's own ICE server list, which createPeerConnection fills. Unified Plan is
     * selected, which is why tracks and transceivers are added instead of whole streams.
     */
    private fun getRTCConfig(channel: String): PeerConnection.RTCConfiguration {
        val rtcConfig = PeerConnection.RTCConfiguration(peerConnections[channel]!!.iceServers)
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA
        // From here on, sdpMediaConstraints is the same object as pcConstraints, so offers and
        // answers carry the DTLS-SRTP pair.
        sdpMediaConstraints = pcConstraints

        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        return rtcConfig
    }

    /**
     * Needs both videoCapturer and videoSource to be set. Frames go to the source's capturer
     * observer, on a new helper thread created without a shared EGL context.
     */
    private fun initCapture() {
        videoCapturer!!.initialize(
                         SurfaceTextureHelper.create(
                                 "VideoCapturerThread",
                                        null
                                ),
                                context,
                                videoSource!!.capturerObserver
                        )
    }

    private fun initMediaStream() {
        logDebug("PeerConnectionClient initMediaStream")
        // Skips setup once a full close has started.
        if (isClosing) return

        mediaStream = factory!!.createLocalMediaStream("ARDAMS")

        // The video track is added before the audio track. Either one replaces any earlier track
        // of the same kind in the stream.
        if (peerConnectionParameters!!.videoCallEnabled)
            addVideoTrack()


        if (localAudioTrack != null) mediaStream!!.removeTrack(localAudioTrack!!)

        audioSource = factory!!.createAudioSource(audioConstraints)
        createAudioTrack()
        mediaStream!!.addTrack(localAudioTrack!!)
        // Reapplies the stored mute state, so a mute made before the stream existed still takes
        // effect.
        enableAudio(audioEnabled)
    }

    /**
     * Renegotiation path used when no capturer exists yet. It only acts if the sender connection
     * is already built. It re-adds the tracks, resets the SDP observer, marks this side as
     * initiator and sends a fresh offer.
     */
    private fun initNewConnection(videoCall: Boolean) {
        logDebug("PeerConnectionClient initNewConnection $videoCall")
        if (isError) return
        val channel = "sender"
        if (peerConnections[channel] == null) return
        if (peerConnections[channel]!!.peerConnection == null) return

        addTrackToPeerConnection(channel)

        peerConnections[channel]!!.sdpObserver.createPeerConnectionInternal(peerConnections[channel]!!.peerConnection!!)
        peerConnections[channel]!!.sdpObserver.videoCallEnabled = videoCall
        peerConnections[channel]!!.sdpObserver.isInitiator = true
        peerConnections[channel]!!.sdpObserver.hasChanged = false
        peerConnections[channel]!!.peerConnection?.createOffer(peerConnections[channel]!!.sdpObserver, sdpMediaConstraints)
    }

    /**
     * Always replaces any existing entry. The wrapper starts with no connection and an empty ICE
     * server list. The callback becomes the controller's removeTrackCallback. context must already
     * be set by createPeerConnectionFactory.
     */
    private fun initNewPeerConnection(channel: String, callback: (() -> Unit)? = null) {
        logCs("PeerConnectionClient initNewPeerConnection $channel")
        val pcc = PeerConnectionController(executor, channel, callback)
        pcc.init(events)

        val sdpObserver = SDPObserver(context!!, executor, null, channel)
        peerConnections[channel] = PeerConnectionWrapper(null, sdpObserver, pcc, arrayListOf())
    }

    private fun removeOldMediaStream() {
        logDebug("PeerConnectionClient removeOldMediaStream")
        // Detaches every sender from the sender connection before the media is rebuilt.
        removeTrack(peerConnections["sender"]?.peerConnection)
    }

    private fun removeTrack(pc: PeerConnection?) {
        pc?.senders?.forEach { sender -> pc.removeTrack(sender) }
    }

    /**
     * Stores the new video flag in the shared parameters. If a capturer already exists, only
     * capture is started or stopped and the callback runs, with no new offer. Otherwise
     * constraints, the stream and an offer are rebuilt, and the callback is not called on that
     * path.
     */
    private fun renegotiatePeerConnectionInternal(videoCallEnabled: Boolean, callback: () -> Unit) {
        logDebug("PeerConnectionClient renegotiatePeerConnectionInternal $videoCallEnabled")
        peerConnectionParameters!!.videoCallEnabled = videoCallEnabled

        if (videoCapturer != null) {
            if (videoCallEnabled) startVideoSource() else stopVideoSource()
            callback()
        } else {
            removeOldMediaStream()
            createMediaConstraintsInternal()
            initMediaStream()
            initNewConnection(videoCallEnabled)
        }
    }

    private fun reportError(message: String) {
        logError("PeerConnectionClient reportError: $message")
        // Blocks most later operations until createPeerConnectionFactory runs again. It also flags
        // the controller of the channel given by CallFragment.getReceiverPeerConnectionChannel().
        isError = true
        val pcWrapper = peerConnections[CallFragment.getReceiverPeerConnectionChannel()]
        pcWrapper?.pcObserver?.isError = true
    }


    /**
     * Switches to another available camera; logs an error when video is off,
     * an error occurred or there is no capturer.
     */
    private fun switchCameraInternal(handler: CameraVideoCapturer.CameraSwitchHandler) {
        logDebug("PeerConnectionClient switchCameraInternal")
        if (!peerConnectionParameters!!.videoCallEnabled || isError || videoCapturer == null)
            logError("Failed to switch camera. Video: ${peerConnectionParameters!!.videoCallEnabled} . Error : $isError")
        else {
            // Picks the first known camera other than the current one. For example, with ["1",
            // "0"] and current "1", it picks "0". If none is found, the capturer's own next-camera
            // switch is used.
            val camera = currentCamera?.run { availableCameras.firstOrNull { item -> item != currentCamera } }

            if (camera != null) {
                videoCapturer?.switchCamera(handler, camera)
                currentCamera = camera

            } else {
                videoCapturer?.switchCamera(handler)
            }
        }
    }

    private fun updateLocalStream(renderer: VideoSink?, keepExisting: Boolean) {
        logCs("PeerConnectionClient updateLocalStream")
        // Renderer bookkeeping happens on the calling thread. The track is rebuilt on the
        // executor, and addVideoTrack reattaches localRenderers to the new track.
        if (!keepExisting) localRenderers.clear()
        renderer?.run { localRenderers.add(this) }

        executor.execute {
            if (isClosing) return@execute
            createMediaConstraintsInternal()
            addVideoTrack()
        }
    }

    fun addRemoteIceCandidate(candidate: IceCandidate, channel: String) {
        logCs("PeerConnectionClient addRemoteIceCandidate")
        executor.execute {
            // Candidates can arrive before createPeerConnection; then an empty wrapper is created
            // to receive them.
            if (peerConnections[channel] == null)
                initNewPeerConnection(channel)

            peerConnections[channel]!!.sdpObserver.addRemoteIceCandidate(candidate)
        }
    }

    fun close(senderOnly: Boolean, callback: (Boolean) -> Unit) {
        logCs("PeerConnectionClient close")
        // Set right away on the calling thread, so setup tasks already queued see it and skip. A
        // sender-only close leaves it false.
        if (!senderOnly) isClosing = true

        executor.execute { closeInternal(senderOnly, callback) }
    }

    fun createAnswer(channel: String) =
            executor.execute {
                logCs("PeerConnectionClient createAnswer $channel")
                if (isError) return@execute
                // Each missing precondition (error flag, wrapper or connection) makes the call a
                // silent no-op.
                val pcChannelWrapper = peerConnections[channel] ?: return@execute
                val pc = pcChannelWrapper.peerConnection ?: return@execute

                pcChannelWrapper.sdpObserver.isInitiator = false
                pcChannelWrapper.sdpObserver.lclChanged = true

                pc.createAnswer(pcChannelWrapper.sdpObserver, sdpMediaConstraints)
            }

    fun createOffer(restart: Boolean) =
            executor.execute {
                logCs("PeerConnectionClient createOffer")
                if (isError) return@execute
                // Offers are only made on the "sender" connection.
                val pcChannelWrapper = peerConnections["sender"] ?: return@execute
                val pc = pcChannelWrapper.peerConnection ?: return@execute
                if (restart) {
                    // This pair goes into the shared constraints object, so it stays on later
                    // offers and answers until createMediaConstraintsInternal rebuilds them.
                    sdpMediaConstraints!!.optional.add(MediaConstraints.KeyValuePair(ICE_RESTART, "true"))
                    pcChannelWrapper.sdpObserver.createPeerConnectionInternal(pc)
                }
                pcChannelWrapper.sdpObserver.isInitiator = true
                pcChannelWrapper.sdpObserver.hasChanged = false

                pc.createOffer(pcChannelWrapper.sdpObserver, sdpMediaConstraints)
            }

    fun createPeerConnection(remRender: VideoSink?, iceServers: List<PeerConnection.IceServer>, channel: String) {
        logCs("PeerConnectionClient createPeerConnection $channel")
        // A second call for the same channel is ignored, including its renderer and ICE servers.
        if (peerConnections[channel] != null) {
            logDebug("PeerConnectionClient createPeerConnection already exists. Channel $channel")
            return
        }
        initNewPeerConnection(channel)

        if (peerConnectionParameters == null) {
            logError("PeerConnectionClient createPeerConnection called without initializing factory, channel $channel")
            return
        }


        peerConnections[channel]?.run {
            val videoCallEnabled = peerConnectionParameters?.videoCallEnabled ?: false
            // pcObserver.init clears the observer's renderer state, so setRemoteRenderer has to
            // come after it.
            pcObserver.init(events)
            sdpObserver.init(events, videoCallEnabled)
            sdpObserver.createdPeerConnectionFactory(videoCallEnabled)
            pcObserver.setRemoteRenderer(remRender)

            // Servers are appended to the wrapper's list, which getRTCConfig reads when the
            // executor builds the connection.
            val channelIceServers = peerConnections[channel]!!.iceServers
            for (item in iceServers)
                channelIceServers.add(item)
        }

        executor.execute {
            if (isClosing) return@execute
            createPeerConnectionInternal(channel)
        }
    }

    /**
     * Runs on the calling thread, not the executor. It resets per-call state, clears isClosing and
     * builds the factory. It must run before the other methods, which dereference these fields.
     */
    fun createPeerConnectionFactory(context: Context, peerConnectionParameters: PeerConnectionParameters, events: PeerConnectionEvents, audioEnabled: Boolean, rootEglBase: EglBase) {
        logCs("PeerConnectionClient createPeerConnectionFactory ")
        this.peerConnectionParameters = peerConnectionParameters
        this.events = events
        this.context = context
        this.audioEnabled = audioEnabled

        factory = null
        videoCapturerStopped = false
        isError = false

        mediaStream = null

        videoCapturer = null
        renderVideo = true
        localVideoTrack = null
        localAudioTrack = null
        isClosing = false
        createPeerConnectionFactoryInternal(context, rootEglBase.eglBaseContext)
    }

    fun enableAudio(audioEnabled: Boolean): Boolean {
        this.audioEnabled = audioEnabled
        logDebug("PeerConnectionClient enableAudio $audioEnabled")
        // Only the stream's first audio track is toggled. The result is false while no stream or
        // audio track exists; the flag is still stored for initMediaStream to apply later.
        val mediaTrack = mediaStream?.run { if (audioTracks?.isNotEmpty() == true) audioTracks[0] else null }
        return if (mediaTrack != null) {
            mediaStream?.audioTracks!![0].setEnabled(audioEnabled)
            true
        } else
            false
    }

    fun enableVideoCall(enable: Boolean, callback: () -> Unit) {
        logDebug("PeerConnectionClient enableVideoCall $enable")
        executor.execute {
            if (isError) return@execute
            renegotiatePeerConnectionInternal(enable, callback)
        }
    }

    fun initLocalStream(renderer: VideoSink) {
        logDebug("PeerConnectionClient initLocalStream")
        // Replaces any earlier local renderers with this single one.
        localRenderers.clear()
        localRenderers.add(renderer)
        executor.execute {
            if (isClosing) return@execute
            createMediaConstraintsInternal()
            initMediaStream()
        }
    }

    fun releaseLocalRenderer(rendererCallback: VideoSink) {
        // Only detaches from the current track. The sink stays in localRenderers, so a rebuilt
        // track attaches it again.
        localVideoTrack?.run {
            removeSink(rendererCallback)
        }
    }

    fun setIsNotInitiator(channel: String) {
        logDebug("PeerConnectionClient setIsNotInitiator")
        // Runs on the calling thread and requires the channel's wrapper to exist.
        peerConnections[channel]!!.sdpObserver.isInitiator = false
    }

    fun setRemoteDescription(origSdp: SessionDescription, channel: String) {
        logCs("PeerConnectionClient setRemoteDescription")
        executor.execute {
            val pc = peerConnections[channel]?.peerConnection
            if (pc == null || isError) return@execute
            val sdpDescription = origSdp.description
            // The remote SDP goes through SessionDescriptionParser.preferCodec with the H264 codec
            // name before it is applied.
            val sdp = SessionDescription(origSdp.type, SessionDescriptionParser.preferCodec(sdpDescription, VIDEO_CODEC_H264, false))

            pc.setRemoteDescription(peerConnections[channel]!!.sdpObserver, sdp)
        }
    }

    /**
     * Restarts capture if it was stopped
     */
    fun startVideoSource() {
        executor.execute {
            logDebug("PeerConnectionClient startVideoSource")
            // Acts only after stopVideoSource has stopped capture.
            if (videoCapturer != null && videoCapturerStopped) {
                try {
                    videoCapturer!!.startCapture(videoWidth, videoHeight, videoFps)
                } catch (ex: IllegalStateException) {
                    logError("PeerConnectionClient startVideoSource $ex")
                    ex.logCs()
                    // If restarting throws IllegalStateException, a new video source is created
                    // and the capturer is initialized again before the retry.
                    videoSource = factory!!.createVideoSource(videoCapturer!!.isScreencast())
                    initCapture()
                    videoCapturer!!.startCapture(videoWidth, videoHeight, videoFps)
                }
                videoCapturerStopped = false
            }
        }
    }

    fun stopVideoSource() {
        executor.execute {
            logDebug("PeerConnectionClient stopVideoSource")
            if (videoCapturer != null && !videoCapturerStopped) {
                try {
                    videoCapturer!!.stopCapture()
                } catch (e: InterruptedException) {
                    logError("PeerConnectionClient stopVideoSource $e")
                    e.logCs()
                }
                // Marked stopped even when stopCapture was interrupted, so a later
                // startVideoSource will try to start again.
                videoCapturerStopped = true
            }
        }
    }

    fun switchCamera(cameraSwitchHandler: CameraVideoCapturer.CameraSwitchHandler) {
        logDebug("PeerConnectionClient switchCamera")
        executor.execute { switchCameraInternal(cameraSwitchHandler) }
    }

    fun updateStreamRenderer(channel: String, renderer: VideoSink?, keepExisting: Boolean) {
        logCs("PeerConnectionClient updateStreamRenderer $channel")

        if (channel == "sender")
            updateLocalStream(renderer, keepExisting)
        else {
            // Non-sender channels are mapped to their receiving channel name, and that channel's
            // controller swaps its remote renderer.
            val pc = peerConnections[CallFragment.getReceiverPeerConnectionChannel(channel)]
            pc?.pcObserver?.updateRenderer(renderer, keepExisting)
        }
    }

    companion object {
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"

        const val VIDEO_CODEC_H264 = "H264"

        /**
         * The only instance, created eagerly. The constructor is private.
         */
        val instance: PeerConnectionClient = PeerConnectionClient()
        private const val FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/"

        private const val DEFAULT_VIDEO_WIDTH = 1280
        private const val DEFAULT_VIDEO_HEIGHT = 720
        private const val DEFAULT_VIDEO_FPS = 30

        private const val ICE_RESTART = "IceRestart"

        const val TRANSCEIVER = "transceiver"

        private const val DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement"

        private const val AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"
        private const val AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"
        /**
         * Shared by all tasks. Caller threads set it in close and createPeerConnectionFactory, and
         * executor tasks read it.
         */
        var isClosing = false
    }
}
