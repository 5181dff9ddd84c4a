/*
 * Observes one channel's peer connection and turns its callbacks into PeerConnectionEvents calls
 * and remote renderer attachment. Most callbacks arrive on WebRTC threads and hand their work to
 * the executor passed in, so renderer maps and track state change in the same serial order as the
 * client's tasks. Remote video can arrive through onTrack, judged by transceiver direction, or
 * through onAddTrack, judged by stream track counts. mapTurnedVideo records what was last
 * announced, so video is not announced as on twice. On errors, the offering side signals an ICE
 * failure, while the answering side sets isError, which makes later streams be ignored.
 */
package com.galrinex.sdk.api.peerConnection

import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.request.IceCandidate
import logging.logException
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import java.util.concurrent.ExecutorService

class PeerConnectionController(
    private val executor: ExecutorService,
    val channel: String,
    private val removeTrackCallback: (() -> Unit)? = null
) : PeerConnection.Observer {
    /**
     * Cleared by init and when ICE connects. While set, onAddTrack drops new streams.
     */
    var isError = false
    /**
     * Becomes true once signaling reaches HAVE_LOCAL_OFFER. It then decides how reportError
     * reacts.
     */
    var isOfferer = false

    private var remoteVideoTrack: VideoTrack? = null
    private val videoRenderers = mutableMapOf<VideoSink, VideoSink>()
    /**
     * Holds at most one sink, because setRemoteRenderer clears it before adding.
     */
    private val remoteRenderers = HashSet<VideoSink>()
    private var events: PeerConnectionEvents? = null
    /**
     * Only this controller's channel is used as a key. A missing key means nothing was announced
     * yet; true and false record the last announcement.
     */
    private val mapTurnedVideo = mutableMapOf<String, Boolean>()

    fun init(events: PeerConnectionEvents?) {
        this.events = events
        clear()
    }

    /**
     * When removeRendererAfter is true, the new sink is added next to the ones already attached.
     * Otherwise every recorded sink is detached first. Nothing happens until a remote track and a
     * renderer both exist.
     */
    fun updateRenderer(rendererCallback: VideoSink?, removeRendererAfter: Boolean) {
        setRemoteRenderer(rendererCallback)
        if (remoteVideoTrack == null || remoteRenderers.isEmpty()) return

        if (removeRendererAfter) {
            addNewRenderer()
            return
        }
        // A failing removal is logged, and the loop continues with the other sinks.
        videoRenderers.forEach { (_, sink) ->
            try {
                remoteVideoTrack!!.removeSink(sink)
            } catch (e: IllegalStateException) {
                logException(e)
            }
        }
        addNewRenderer()
    }

    fun releaseRenderer(rendererCallback: VideoSink) {
        // Passes null to removeSink when the sink was never recorded here.
        remoteVideoTrack?.removeSink(videoRenderers[rendererCallback])
    }

    fun setRemoteRenderer(trackSink: VideoSink?) {
        remoteRenderers.clear()
        trackSink?.let { remoteRenderers.add(trackSink) }
    }

    /**
     * Each sink is recorded before addSink and dropped again if attaching throws, so
     * videoRenderers lists only sinks that were attached.
     */
    private fun addNewRenderer() {
        remoteRenderers.forEach { renderer ->
            videoRenderers[renderer] = renderer
            try {
                remoteVideoTrack!!.addSink(renderer)
            } catch (e: IllegalStateException) {
                videoRenderers.remove(renderer)
                logError("videoRenderers disposed, reportError ${e.message}")
            }
        }
    }

    fun turnedOffVideo() {
        // Requires init to have been called with non-null events.
        events!!.onRemoteMediaStreamChanged(false, channel)
        mapTurnedVideo[channel] = false
    }

    private fun turnedOnIncomingVideo(track: VideoTrack) {
        // Returns if video is already announced. With no renderer set, nothing is announced and
        // the flag stays unchanged, so a later track can still turn video on.
        if (mapTurnedVideo[channel] == true) return
        remoteRenderers.forEach { renderer ->
            videoRenderers[renderer] = renderer
            try {
                track.addSink(renderer)
                events!!.onRemoteMediaStreamChanged(true, channel)
                mapTurnedVideo[channel] = true
            } catch (e: IllegalStateException) {
                videoRenderers.remove(renderer)
                logError("videoRenderers disposed, reportError ${e.message}")
            }
        }
    }

    private fun clear() {
        isError = false
        remoteVideoTrack = null
        remoteRenderers.clear()
        videoRenderers.clear()
        mapTurnedVideo.clear()
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        // Set on the callback thread before posting, so reportError sees it even if called before
        // the posted task runs.
        if (newState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            isOfferer = true
        }
        executor.execute {
            // STABLE ends a renegotiation. A local or remote offer starts one. Other states are
            // only logged.
            if (newState == PeerConnection.SignalingState.STABLE) {
                events!!.onRenegotiationEnded(channel)
            } else if (newState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER || newState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                events!!.onRenegotiationStarted(channel)
            }
            logDebug("SignalingState: $newState")
        }
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        executor.execute { ->
            logDebug("IceConnectionState: " + newState)
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> onIceConnected()
                PeerConnection.IceConnectionState.DISCONNECTED -> events!!.onIceDisconnected(channel)
                // FAILED goes through reportError, which fires onIceFailed only on the offering
                // side.
                PeerConnection.IceConnectionState.FAILED -> reportError("ICE connection failed.")
                PeerConnection.IceConnectionState.CLOSED,
                PeerConnection.IceConnectionState.CHECKING,
                PeerConnection.IceConnectionState.COMPLETED -> Unit
                else -> logError("Unknown ice connection state $newState")
            }
        }
    }

    private fun onIceConnected() {
        isError = false
        events!!.onIceConnected(channel)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        logDebug("IceConnectionReceiving changed to " + receiving)
    }

    override fun onIceCandidate(iceCandidate: org.webrtc.IceCandidate) {
        // The native candidate is copied into the SDK's request type before the task is posted.
        val candidate = IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp)
        executor.execute { ->
            events!!.onIceCandidate(candidate, channel)
        }
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        logDebug("IceGatheringState: $newState")
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            // When gathering completes, a candidate with no mid, index or SDP and true as its last
            // argument is sent through the same onIceCandidate event.
            val candidate = IceCandidate(null, null,null,true)
            executor.execute { ->
                events!!.onIceCandidate(candidate, channel)
            }
        }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        super.onConnectionChange(state)
        logDebug("onConnectionChange called: newState = $state")
    }

    override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        super.onStandardizedIceConnectionChange(state)
        logDebug("onStandardizedIceConnectionChange called: newState = $state")
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        super.onTrack(transceiver)
        logDebug("onTrack called")
        executor.execute {
            // A null transceiver is treated as the remote side turning video off.
            if (transceiver == null) {
                turnedOffVideo()
                return@execute
            }
            val track = transceiver.receiver.track()
            // Only a video track that is actually received counts as incoming video. An audio track
            // leaves the video state as it is.
            val videoTrack = if (track is VideoTrack) {
                when (transceiver.direction) {
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> track
                    else -> null
                }
            } else {
                return@execute
            }
            if (videoTrack == null) {
                turnedOffVideo()

                // Only the TEST channel calls removeTrackCallback.
                if(channel == TEST) {
                    removeTrackCallback?.invoke()
                }
                return@execute
            }
            // The first accepted track is kept as remoteVideoTrack. A later one is still attached
            // to the renderers through turnedOnIncomingVideo.
            if (remoteVideoTrack == null) {
                remoteVideoTrack = videoTrack
            }
            turnedOnIncomingVideo(videoTrack)
        }
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        super.onRemoveTrack(receiver)
        logDebug("onRemoveTrack called")
        // Runs on the executor, like the other track callbacks. Sinks are detached before the
        // track reference is dropped.
        executor.execute {
            remoteRenderers.forEach {
                remoteVideoTrack?.removeSink(it)
            }
            remoteVideoTrack = null
            turnedOffVideo()
        }
    }

    override fun onRemoveStream(stream: MediaStream) {
        logDebug("onRemoveStream called")
        // Runs on the callback thread. It drops the reference without detaching sinks or firing an
        // event.
        remoteVideoTrack = null
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
        logCs("onAddTrack $channel ${mediaStreams.size}")

        // The TEST channel ignores stream-based tracks. Other channels handle each associated
        // stream separately.
        if (channel != TEST) {
            mediaStreams.forEach {
                onAddTrack(it)
            }
        }
    }

    private fun onAddTrack(stream: MediaStream) {
        executor.execute {
            if (isError) {
                return@execute
            }
            // A stream with two or more audio or video tracks is rejected through reportError.
            if (stream.audioTracks.size > 1 || stream.videoTracks.size > 1) {
                reportError("Wrong stream with multiple video or audio tracks: $stream")
                return@execute
            }
            val videoTrackIsAvailable = stream.videoTracks.size == 1
            // Skips when video is already announced, for example by onTrack, so it is not attached
            // or announced twice.
            if (mapTurnedVideo[channel] == true && videoTrackIsAvailable) return@execute
            if (videoTrackIsAvailable) {
                this.remoteVideoTrack = stream.videoTracks[0]
                addNewRenderer()

            }

            logCs("PeerConnectionController: onAddStream, channel: $channel, video tracks: ${stream.videoTracks.size}")
            // Also fires for audio-only streams, with false, and records video as off.
            events!!.onRemoteMediaStreamChanged(videoTrackIsAvailable, channel)
            mapTurnedVideo[channel] = videoTrackIsAvailable
        }
    }

    override fun onAddStream(stream: MediaStream) {
        stream.audioTracks.size
        stream.videoTracks.size
    }

    override fun onDataChannel(dc: DataChannel) {
        // Any incoming data channel is reported as an error through reportError.
        reportError("AppRTC doesn't use data channels, but got: ${dc.label()} anyway!")
    }

    override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
        super.onIceCandidateError(event)
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<org.webrtc.IceCandidate>) {
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
        super.onSelectedCandidatePairChanged(event)
    }

    override fun onRenegotiationNeeded() {
    }

    private fun reportError(errorMessage: String) {
        logError("PeerConnectionController reportError $channel $errorMessage")
        // Offerer: the client gets onIceFailed and can react. Answerer: isError is set instead,
        // and later streams are dropped until ICE connects or init runs again.
        if (isOfferer) {
            events?.onIceFailed(channel)
        } else {
            isError = true
        }
    }

}
