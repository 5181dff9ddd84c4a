/*
 * Exercises the call media layer under Robolectric without a server. In the first test, one
 * PeerController hosts two channels that stand for both parties, and its events feed each
 * description and candidate to the other channel. The other tests check the microphone, camera and
 * speaker toggles through CallActivityRepository's observables, remote media reports from
 * PeerConnectionController across two sessions, and AppRTCAudioManager's output choice when
 * Bluetooth broadcasts arrive. Results from other threads pass through blocking queues and are
 * awaited for up to 10 s each.
 */
package com.galrinex.sdk.model

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.galrinex.sdk.api.peerConnection.PeerConnectionController
import com.galrinex.sdk.api.peerConnection.TEST
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import com.google.common.util.concurrent.MoreExecutors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PeerControllerTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * initiator is given twice, as the first argument and the ninth. The rest are blanks, no ICE
     * servers and protocol 1.10.
     */
    private fun params(initiator: Boolean, channel: String) =
        SignalingParameters(initiator, "", emptyList(), false, channel, false, "1.10", 0, initiator, null, null)

    /** Two channels of one client stand for the two parties; the test is their signalling server. */
    @Test
    fun initiatorOffersTheOtherSideAnswersAndIceConnectsBoth() {
        val repository = CallActivityRepository()
        val controller = PeerController(controlsRepository = repository)
        // Maps each channel id to its counterpart, so whatever one channel produces is applied to
        // the other.
        val other = mapOf("sender" to "remote", "remote" to "sender")
        val connected = LinkedBlockingQueue<String>()
        val descriptions = LinkedBlockingQueue<SessionDescription>()
        val mediaOn = LinkedBlockingQueue<String>()
        CallContainerFragment.isActivityRunning = true

        controller.onCreate(context, object : PeerConnectionEvents {
            override fun onLocalDescription(sdp: SessionDescription, isOwner: Boolean, id: String) {
                descriptions.add(sdp)
                // Applying every local description to the other channel is what turns the sender's
                // offer into the remote channel's answer.
                controller.onRemoteDescription(sdp, other.getValue(id))
            }
            override fun onIceCandidate(candidate: IceCandidate, id: String) {
                // A candidate marked completed is not forwarded. Every other candidate must carry
                // an sdpMLineIndex, or the !! throws.
                if (candidate.completed == true) return
                controller.addRemoteIceCandidate(org.webrtc.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex!!, candidate.candidate), other.getValue(id))
            }
            override fun onIceConnected(id: String) { connected.add(id) }
            override fun onIceDisconnected(id: String) {}
            override fun onIceFailed(id: String) {}
            override fun onRemoteMediaStreamChanged(hasData: Boolean, id: String) { if (hasData) mediaOn.add(id) }
            override fun onRenegotiationStarted(id: String) {}
            override fun onRenegotiationEnded(id: String) {}
        })
        controller.initLocalStream(object : VideoSink {})
        // The answering channel is set up first, so it exists when the sender's offer is handed to
        // it.
        controller.onConnectedToRoomInternal(params(false, "remote"), object : VideoSink {}, "remote")
        controller.onConnectedToRoomInternal(params(true, "sender"), object : VideoSink {}, "sender")

        val offer = descriptions.poll(10, TimeUnit.SECONDS)!!
        assertEquals(SessionDescription.Type.OFFER, offer.type)
        // The encoder factory lists H264, so the offer puts it first.
        val video = offer.description.lines().first { it.startsWith("m=video") }.split(" ")
        assertTrue(offer.description.contains("a=rtpmap:${video[3]} H264/90000"))
        assertEquals(SessionDescription.Type.ANSWER, descriptions.poll(10, TimeUnit.SECONDS)!!.type)
        // Both channels must report ICE connected, in either order, so the two ids are compared as
        // a set.
        assertEquals(setOf("sender", "remote"), setOf(connected.poll(10, TimeUnit.SECONDS), connected.poll(10, TimeUnit.SECONDS)))
        assertEquals("remote", mediaOn.poll(10, TimeUnit.SECONDS))

        val closed = LinkedBlockingQueue<Boolean>()
        controller.release(false) { closed.add(it) }
        assertEquals(false, closed.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun microphoneCameraAndSpeakerTogglesReachTheControls() {
        // With telephony declared, an earpiece is expected besides the speaker, as the EARPIECE
        // and two-output asserts below show.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val repository = CallActivityRepository()
        val controller = PeerController(controlsRepository = repository)
        val speaker = ArrayList<Boolean>()
        val microphone = ArrayList<Boolean>()
        val camera = ArrayList<Boolean>()
        val devices = ArrayList<AppRTCAudioManager.AudioDevice>()
        repository.observeSpeakerEnabled.subscribe { speaker.add(it) }
        repository.observeCurrentAudioDevice.subscribe { devices.add(it) }
        repository.observeMicrophoneEnabled.subscribe { microphone.add(it) }
        repository.observeCameraEnabled.subscribe { camera.add(it) }

        controller.onCreate(context, object : PeerConnectionEvents {
            override fun onLocalDescription(sdp: SessionDescription, isOwner: Boolean, id: String) {}
            override fun onIceCandidate(candidate: IceCandidate, id: String) {}
            override fun onIceConnected(id: String) {}
            override fun onIceDisconnected(id: String) {}
            override fun onIceFailed(id: String) {}
            override fun onRemoteMediaStreamChanged(hasData: Boolean, id: String) {}
            override fun onRenegotiationStarted(id: String) {}
            override fun onRenegotiationEnded(id: String) {}
        })
        controller.initLocalStream(object : VideoSink {})
        val toggled = LinkedBlockingQueue<Unit>()
        controller.toggleVideo { toggled.add(Unit) }
        // toggleVideo finishes asynchronously, so its callback is awaited before the audio steps
        // below start.
        toggled.poll(10, TimeUnit.SECONDS)!!
        controller.enableAudio()
        assertEquals(true, speaker.last())
        // Turning the speaker off moves output to the earpiece, and the second toggle turns it
        // back on.
        controller.toggleSpeaker()
        assertEquals(false, speaker.last())
        assertEquals(AppRTCAudioManager.AudioDevice.EARPIECE, devices.last())
        controller.toggleSpeaker()

        // Each subscription records every value it receives. The microphone and camera are
        // expected to emit just once, false.
        assertEquals(listOf(false), microphone)
        assertEquals(listOf(false), camera)
        // A video call starts on the speaker; without a headset it alternates with the earpiece.
        assertEquals(true, speaker.last())
        assertEquals(2, controller.audioOutputsCount())
        controller.release(false) {}
    }

    /** Sets a remote offer sending on each of these media sections on a new connection that [controller] observes. */
    private fun remoteOffer(controller: PeerConnectionController, vararg kinds: String) {
        val set = LinkedBlockingQueue<Unit>()
        // For video then audio, this gives v=0, then m=video 9 UDP/TLS/RTP/SAVPF 96 with a=mid:0,
        // then m=audio 9 UDP/TLS/RTP/SAVPF 96 with a=mid:1.
        val sdp = "v=0\r\n" + kinds.mapIndexed { i, kind -> "m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\n" }.joinToString("")
        // A fresh factory and connection whose observer is the controller, so the controller
        // receives this connection's callbacks even though it did not build it.
        PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), controller)
            .setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() { set.add(Unit) }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(error: String) {}
                override fun onSetFailure(error: String) {}
            }, SessionDescription(SessionDescription.Type.OFFER, sdp))
        // The failure callbacks do nothing, so a failed offer shows only as the !! throwing after
        // 10 s.
        set.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun remoteVideoIsReportedInEachSessionAndAnAudioTrackLeavesItOn() {
        val media = ArrayList<Boolean>()
        var removed = false
        // The direct executor runs the controller's tasks on the calling thread. The last argument
        // sets removed, which must stay false.
        val controller = PeerConnectionController(MoreExecutors.newDirectExecutorService(), TEST) { removed = true }
        // init runs twice on the same controller, each time with a fresh remote offer, and each
        // session must report remote data once.
        repeat(2) {
            controller.init(object : PeerConnectionEvents {
                override fun onLocalDescription(sdp: SessionDescription, isOwner: Boolean, id: String) {}
                override fun onIceCandidate(candidate: IceCandidate, id: String) {}
                override fun onIceConnected(id: String) {}
                override fun onIceDisconnected(id: String) {}
                override fun onIceFailed(id: String) {}
                override fun onRemoteMediaStreamChanged(hasData: Boolean, id: String) { media.add(hasData) }
                override fun onRenegotiationStarted(id: String) {}
                override fun onRenegotiationEnded(id: String) {}
            })
            controller.setRemoteRenderer(object : VideoSink {})
            remoteOffer(controller, "video", "audio")
        }
        // One true per session: the audio section after the video adds no report, and in
        // particular no false.
        assertEquals(listOf(true, true), media)
        assertFalse(removed)
    }

    @Test
    fun onlyABluetoothHeadsetBecomesTheAudioOutput() {
        val audio = AppRTCAudioManager(context, null, true)
        audio.init()
        // A watch, say: a Bluetooth device without the headset profile.
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        // Advancing the main looper by 2 s runs any work posted with a delay of up to 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, audio.selectedAudioDevice)

        // A headset profile reporting STATE_CONNECTED is what switches output to Bluetooth.
        context.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(AppRTCAudioManager.AudioDevice.BLUETOOTH_HEADSET, audio.selectedAudioDevice)
        audio.close()
    }
}
