/*
 * Wraps a shared peer connection client and an audio device manager so callers can set up, signal,
 * toggle and tear down per-channel WebRTC connections while keeping a controls repository in step
 * with microphone, camera and speaker state. onCreate must run first, because it takes the client
 * instance, builds its factory and starts the audio manager. Until then, and after a non-closing
 * release, calls into the client or audio manager are skipped through safe calls. Connections are
 * keyed by channel name, and the channel "sender" is treated specially when offers are sent and
 * renderers are released.
 */
package com.galrinex.sdk.model

import android.content.Context
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.api.peerConnection.PeerConnectionController
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.connection.PeerConnectionParameters
import com.galrinex.sdk.model.connection.PeerConnectionWrapper
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoSink

class PeerController(
    var videoCallEnabled: Boolean = true,
    var audioEnabled: Boolean = true,
    var isFrontCamera: Boolean = true,
    val controlsRepository: ControlsRepository
) {
    private var peerConnectionClient: PeerConnectionClient? = null
    private var audioManager: AppRTCAudioManager? = null
    /**
     * One EGL context is created per controller and handed to the client's factory in onCreate.
     */
    val rootEglBase: EglBase = EglBase.create()

    /**
     * Falls back to a new empty map when no client exists, so callers can read it before onCreate
     * or after release.
     */
    val peerConnections: Map<String, PeerConnectionWrapper>
        get() {
            return peerConnectionClient?.peerConnections ?: HashMap()
        }

    fun getPeerConnection(channel: String): PeerConnectionWrapper? {
        return peerConnectionClient?.peerConnections?.get(channel)
    }

    private fun initPeerConnectionParameters(videoCall: Boolean): PeerConnectionParameters {
        return PeerConnectionParameters(videoCallEnabled = videoCall, useCamera2 = USE_CAMERA_2, captureToTexture = CAPTURE_TO_TEXTURE)
    }

    /**
     * Rebuilds a connection for the non-initiating side: the local stream is attached only when a
     * fullscreen renderer is given, then the connection is created and the client marks this
     * channel as not the initiator.
     */
    fun createAfterReset(
        parameters: SignalingParameters,
        rootEglBase: EglBase,
        fullscreenRenderer: VideoSink?,
        remoteRenderer: VideoSink?
    ) {
        val channel = parameters.channel
        logDebug("PeerController createAfterReset $channel")
        fullscreenRenderer?.let { initLocalStream(it) }
        createPeerConnection(parameters.iceServers, remoteRenderer, channel)
        peerConnectionClient?.setIsNotInitiator(channel)
    }

    fun initLocalStream(localRenderer: VideoSink) = peerConnectionClient?.initLocalStream(localRenderer)

    /**
     * Reports "not receiving" (false) to the channel's observer and does nothing if the channel
     * has no connection.
     */
    fun setRemoteIceConnectionReceived(channel: String) {
        getPeerConnection(channel)?.pcObserver?.onIceConnectionReceivingChange(false)
    }

    /**
     * The connection is created first, so that checkOffer can then send an offer on it.
     */
    fun onConnectedToRoomInternal(parameters: SignalingParameters, remoteRenderer: VideoSink?, channel: String) {
        logDebug("PeerController onConnectedToRoomInternal")
        createPeerConnection(parameters.iceServers, remoteRenderer, channel)
        checkOffer(parameters, channel)
    }

    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, remoteRenderer: VideoSink?, channel: String) {
        logDebug("PeerController createPeerConnection $channel")
        peerConnectionClient?.createPeerConnection(remoteRenderer, iceServers, channel)
    }

    /**
     * Sends an offer only when both conditions hold; for example, an initiator on channel
     * "receiver" sends nothing.
     */
    fun checkOffer(parameters: SignalingParameters, channel: String) {
        if (parameters.initiator && channel == "sender") {
            sendOffer()
        }
    }

    fun updateStreamRenderer(channel: String, remoteRenderer: VideoSink?, mirror: Boolean = false) =
        peerConnectionClient?.updateStreamRenderer(channel, remoteRenderer, mirror)

    /**
     * By default speakerPhone takes the current videoCallEnabled value, so a video call passes
     * true to the audio manager unless told otherwise.
     */
    fun onCreate(context: Context, peerConnectionEvents: PeerConnectionEvents, speakerPhone: Boolean = videoCallEnabled) {
        logDebug("PeerController onCreate")
        val peerConnectionParameters = initPeerConnectionParameters(videoCallEnabled)
        // The client is reassigned on every call, and its factory is built with the current
        // audioEnabled flag and this controller's EGL context.
        peerConnectionClient = PeerConnectionClient.instance
        peerConnectionClient!!.createPeerConnectionFactory(context, peerConnectionParameters, peerConnectionEvents, audioEnabled, rootEglBase)

        initAudioManager(context, speakerPhone)
    }

    fun initAudioManager(context: Context, speakerPhone: Boolean) {
        logDebug("PeerController initAudioManager $speakerPhone")
        // On each device change the manager calls back, which republishes the speaker state,
        // output count and current device to the repository.
        audioManager = AppRTCAudioManager.create(context, speakerPhone) { onAudioManagerChangedState() }
        audioManager!!.init()
    }

    private fun onAudioManagerChangedState() {
        logDebug("PeerController onAudioManagerChangedState")
        controlsRepository.apply {
            notifySpeakerEnabled(speakerEnabled())
            notifyAudioOutputsCount(audioOutputsCount())
            // This step is skipped when no device is selected.
            currentAudioDevice()?.let { notifyCurrentAudioDevice(it) }
        }
    }

    /**
     * The remote description is set before an answer is requested, and only an incoming offer
     * leads to an answer.
     */
    fun onRemoteDescription(sdp: SessionDescription, channel: String) {
        logDebug("PeerController onRemoteDescription")
        peerConnectionClient?.setRemoteDescription(sdp, channel)
        if (sdp.type == SessionDescription.Type.OFFER) {
            peerConnectionClient?.createAnswer(channel)
        }
    }

    /**
     * The client is asked to close in both cases. The client and audio manager are dropped only
     * when closing is false, and later calls are then skipped until onCreate runs again.
     */
    fun release(closing: Boolean, callback: (Boolean) -> Unit) {
        logDebug("PeerController release")
        peerConnectionClient?.close(closing, callback)

        if (!closing) {
            peerConnectionClient = null

            audioManager?.close()
            audioManager = null
        }
    }

    // SIGNALING =======================================================================================================================================================================================

    fun destroyPeerConnection(channel: String) {
        // The native connection is disposed before its entry is removed. For an unknown channel,
        // both steps do nothing.
        getPeerConnection(channel)?.peerConnection?.dispose()
        peerConnectionClient?.peerConnections?.remove(channel)
    }

    fun sendOffer(restart: Boolean = false) = peerConnectionClient?.createOffer(restart)

    fun addRemoteIceCandidate(candidate: IceCandidate, channel: String) = peerConnectionClient?.addRemoteIceCandidate(candidate, channel)

    /**
     * Republishes the current microphone, speaker, output count and camera state without changing
     * any of it.
     */
    fun refreshControlIcons() {
        controlsRepository.apply {
            notifyMicrophoneEnabled(audioEnabled)
            notifySpeakerEnabled(speakerEnabled())
            notifyAudioOutputsCount(audioOutputsCount())
            notifyCameraEnabled(videoCallEnabled)
        }
    }

    // TOOLS ===========================================================================================================================================================================================

    fun setPeerConnectionClosing() {
        logDebug("PeerController setPeerConnectionClosing")
        // Sets the flag on PeerConnectionClient itself rather than on this controller's client
        // reference.
        PeerConnectionClient.isClosing = true
    }

    fun releasePeerConnectionRenderer(channel: String, renderer: VideoSink) {
        peerConnectionClient?.releaseLocalRenderer(renderer)
        // The local renderer is always released, but the channel's observer also releases it only
        // for channels other than "sender".
        if (channel != "sender") getPeerConnection(channel)?.pcObserver?.releaseRenderer(renderer)
    }

    fun enableAudio() {
        peerConnectionClient?.apply {
            // audioEnabled is flipped and reported only when the client's enableAudio returns
            // true, so a false result leaves the flag and the icon unchanged.
            if (enableAudio(!audioEnabled)) {
                audioEnabled = !audioEnabled
                controlsRepository.notifyMicrophoneEnabled(audioEnabled)
            }
        }
    }

    /**
     * Returns false when no audio manager exists.
     */
    fun speakerEnabled() = audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
    /**
     * Unlike speakerEnabled, this reports SPEAKER_PHONE when no audio manager exists.
     */
    fun currentAudioDevice() =
        if (audioManager == null) AppRTCAudioManager.AudioDevice.SPEAKER_PHONE else audioManager!!.selectedAudioDevice

    /**
     * Toggles between two outputs. With a headset, speakerphone goes to the headset and any other
     * device goes back to speakerphone. Without a headset, speakerphone goes to the earpiece and
     * anything else goes to speakerphone.
     */
    fun toggleSpeaker() {
        logDebug("PeerController toggleSpeaker ${audioManager?.hasHeadset()}")
        val currentDevice = audioManager?.selectedAudioDevice
        // A null audio manager takes the no-headset branch, whose apply block is then skipped.
        if (audioManager?.hasHeadset() == true) {
            switchWithHeadset(currentDevice)
        } else {
            switchWithoutHeadset(currentDevice)
        }
    }

    private fun switchWithHeadset(currentDevice: AppRTCAudioManager.AudioDevice?) {
        audioManager?.apply {
            val device = when (currentDevice) {
                // A wired headset is chosen over Bluetooth whenever one is plugged in.
                AppRTCAudioManager.AudioDevice.SPEAKER_PHONE -> if (hasWiredHeadset()) AppRTCAudioManager.AudioDevice.WIRED_HEADSET else AppRTCAudioManager.AudioDevice.BLUETOOTH_HEADSET
                else -> AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
            }
            setAudioDevice(device)
        }
    }

    private fun switchWithoutHeadset(currentDevice: AppRTCAudioManager.AudioDevice?) {
        audioManager?.apply {
            val device = when (currentDevice) {
                AppRTCAudioManager.AudioDevice.SPEAKER_PHONE -> AppRTCAudioManager.AudioDevice.EARPIECE
                else -> AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
            }
            setAudioDevice(device)
        }
    }

    /**
     * Reports one output when no audio manager exists.
     */
    fun audioOutputsCount() = audioManager?.audioOutputsCount ?: 1

    /**
     * Flips video the same way as toggleVideo but does not notify the controls repository.
     */
    fun toggleVideoWithoutNotification(callback: () -> Unit) {
        logDebug("PeerController toggleVideo without notification")
        videoCallEnabled = !videoCallEnabled
        peerConnectionClient?.enableVideoCall(videoCallEnabled, callback)
    }

    fun toggleVideo(callback: () -> Unit) {
        logDebug("PeerController toggleVideo")
        // The flag is flipped before the client is called, so the client receives the new value.
        videoCallEnabled = !videoCallEnabled
        peerConnectionClient?.enableVideoCall(videoCallEnabled, callback)
        controlsRepository.notifyCameraEnabled(videoCallEnabled)
    }

    /**
     * isFrontCamera is updated and the callback runs only when onCameraSwitchDone fires.
     */
    fun switchCamera(callback: () -> Unit) {
        logDebug("PeerController switchCamera")
        peerConnectionClient?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                this@PeerController.isFrontCamera = isFront
                callback()
            }

            override fun onCameraSwitchError(error: String) {

            }
        })
    }

    fun startVideo() = peerConnectionClient?.startVideoSource()

    fun stopVideo() = peerConnectionClient?.stopVideoSource()

    /**
     * Both focus calls go to the audio manager and return null when none exists.
     */
    fun requestAudioFocus() = audioManager?.requestAudioFocus()

    fun releaseAudioFocus() = audioManager?.releaseAudioFocus()

}
