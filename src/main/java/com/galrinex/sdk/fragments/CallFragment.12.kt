package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beOpaqueIf
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import g7.r_2

class CallFragment : Fragment() {

    private var maximizedLayout: StaticLayout? = null

    private lateinit var parentFragment: CallContainerFragment

    private var sidebarChatWidth: Int = 0

    private var timer = 0

    private lateinit var dragLayout: DragLayout

    private var waitingView: WaitingView? = null

    private var participantColors = hashMapOf<String, Int>()

    private var callCode = ""

    private var recordingButtonState: Recording = Recording.ENABLED

    private var recordingIds = arrayOf<String>()

    private var maximizedChannel = ""

    // List of open channels
    private var participantChannels = arrayListOf<String>()

    // List of channels which are sharing their screens
    private var screenSharingChannels = arrayListOf<String>()

    private var muteStates = hashMapOf<String, Boolean>()

    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN

    private var isOurConnectionOK = true

    internal fun toggleCameraState() {
        // When video is currently off and audio is on the earpiece, the speaker is toggled before
        // the camera changes.
        if (!parentFragment.peerController.videoCallEnabled && parentFragment.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            parentFragment.peerController.toggleSpeaker()
        }

        // The video buttons stay disabled until the camera toggle callback runs, but only in an
        // established call.
        if (parentFragment.isCallEstablished) {
            updateVideoButtons(false)
        }

        parentFragment.wasLocalCameraToggled = true
        parentFragment.resetTimer()
        parentFragment.onClickDisableVideo {
            if (parentFragment.isCallEstablished) {
                updateVideoButtons(true)
            }
        }

        checkKeepScreenOnState()
    }

    internal fun toggleDisableVideo(skipLayout: Boolean) {
        val videoEnabled = parentFragment.peerController.videoCallEnabled
        // In a one-to-one call, turning video off while the sender is maximized swaps the view to
        // the other party first.
        if (videoEnabled && isSenderMaximized()
            && !isMultiparty()) {
            toggleSelfie(getNonSenderChannel())
        }

        if (!isRecording && !skipLayout) {
            if (videoEnabled) {
                releaseSenderLayout()
            } else {
                initSenderLayout()
            }
        }

        if (!videoEnabled) {
            grabAvatar("sender")
        }
    }

    internal fun toggleFrontRearCamera() {
        parentFragment.peerController.switchCamera {
            // The callback is posted to the UI thread. If the fragment has no activity, the view
            // update is skipped.
            activity?.runOnUiThread { updateVideoView() }
        }
        parentFragment.resetTimer()
    }

    internal fun toggleMute() {
        // The current audio state is passed before enableAudio toggles it.
        parentFragment.setMuteState(parentFragment.peerController.audioEnabled)
        parentFragment.peerController.enableAudio()
        parentFragment.resetTimer()

        // This is read after the toggle, so it stores the new muted state.
        muteStates["sender"] = !parentFragment.peerController.audioEnabled

        checkDragLayoutMuteState()
    }

    fun toggleSDKRecording(start: Boolean, type: Int) {
        // Type 0 selects "focusing", and any other value selects "tiled".
        val sdkType = when (type) {
            0 -> "focusing"
            else -> "tiled"
        }

        // Only ENABLED→start and ACTIVE→stop act. Repeated or out-of-state requests are ignored.
        if (start && recordingButtonState == Recording.ENABLED) {
            // Started recording via API call
            recordingClicked(sdkType)
        } else if (!start && recordingButtonState == Recording.ACTIVE) {
            // Ended recording via API call
            recordingClicked(sdkType)
        }
    }

    internal fun updateDuration(timer: Int) {
        val duration = formatTime(timer)

        this.timer = timer

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.apply {
            text = duration
        }

        // While the countdown is SHOWN, it is restarted on every duration tick.
        if (multipartyCountdownStatus == MultipartyCountdown.SHOWN) {
            startMultipartyCountdown()
        }
    }

    internal fun updateFitting(message: WebSocketMessage) {
        // In a one-to-one call, the message channel is ignored and the fit applies to the other
        // party.
        var maximizedChannel = message.channel!!
        if (!isMultiparty()) {
            maximizedChannel = getNonSenderChannel()
        }

        if (message.mode == "fit") {
            screenSharingChannels.add(maximizedChannel)
            getRendererForChannel(maximizedChannel)?.toggleForceFit(true)
        } else {
            screenSharingChannels.remove(maximizedChannel)
            getDragRenderer().toggleForceFit(false)
            getMaximizedRenderer().toggleForceFit(false)
        }

        parentFragment.peerController.getPeerConnection("sender")?.sdpObserver?.setStreamChanged(true)
    }

    fun updateMaximizedRendererColor() {
        logCs("CallFragment update maximized renderer color. Channel $maximizedChannel, layout $maximizedLayout")
        maximizedLayout?.apply {
            // The participant colour is shown only when the maximized layout has no video but both
            // connections are up. Otherwise the dark avatar colour is used. A channel with no
            // assigned colour leaves the background unchanged.
            val color = if (!hasVideo && hasConnection && isOurConnectionOK) {
                participantColors[maximizedChannel]
            } else {
                getDarkAvatarColor()
            }

            color?.let {
                findViewById<StaticLayout>(R.id.static_video_percent_layout).background = ColorDrawable(it)
            }
        }
    }

    internal fun updateMuteState(message: WebSocketMessage) {
        val channel = if (isMultiparty()) { message.channel!! } else { getNonSenderChannel() }
        val muted = message.muted!!
        muteStates[channel] = muted

        // The muted icon appears only in multiparty calls.
        participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)
        stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)

        checkDragLayoutMuteState()
    }

    fun updatePreviews() {
        logCs("CallFragment updatePreviews")
        participantChannels.forEach { participant ->
            parentFragment.peerController.updateStreamRenderer(participant, getRendererForChannel(participant), isMultiparty())
        }

        muteStates.forEach { (channel, muted) ->
            participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)
            stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)
        }

        checkDragLayoutMuteState()
        streamsChanged()

        // maximizedLayout is read only while the call is not yet established, so it must be set by
        // then.
        waitingView?.apply { beGoneIf(parentFragment.isCallEstablished || maximizedLayout!!.hasVideo) }

        // Both force-fit values are read before either is changed, so the drag and maximized
        // renderers swap settings rather than both ending up with the same one.
        val dragForceFit = getDragRenderer().forceFit
        val maximizedForceFit = getMaximizedRenderer().forceFit
        getMaximizedRenderer().toggleForceFit(dragForceFit)
        getDragRenderer().toggleForceFit(maximizedForceFit)
    }

    fun updateRecordingButtonState() {
        logCs("Updating recording button state to $recordingButtonState")
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).apply { beOpaqueIf(!isRecordingButtonDisabled()) }
        requireView().findViewById<ImageView>(R.id.controlbar_recording_content).background = ContextCompat.getDrawable(requireContext(), when (recordingButtonState) {
            Recording.ACTIVE -> R.drawable.grv_recording_content_square
            else -> R.drawable.grv_recording_content_circle
        })

        // The pulse plays only while IN_PROGRESS. Every other state clears it.
        if (recordingButtonState == Recording.IN_PROGRESS) {
            val recordingAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.grv_recording_pulsing)
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).startAnimation(recordingAnim)
        } else {
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).clearAnimation()
        }
    }

    fun updateRecordingIds(recordingIds: Array<String>?) {
        recordingIds?.let {
            isRecording = it.isNotEmpty()
            // This compares the new list with the previous one before the field is overwritten.
            // Moving the assignment above it would always give false.
            val countIncreased = it.size > this.recordingIds.size

            this.recordingIds = it
            toggleRecordingIndicatorVisibility(countIncreased)

            if (isRecording) {
                // Once set here, this keeps isMultipartyOrRecording true even with two
                // participants, so streams stay per channel.
                areChannelsSplit = true // Enabled recording, splitting the streams
            }

            handleRecordingStateChange()
        }
    }

    fun updateRecordingSpaceState(spaceState: String?) {
        spaceState?.let {
            // Only "full" changes the state. Any other value or null leaves it as is.
            if (it == "full") {
                recordingButtonState = Recording.OVER_QUOTA
                updateRecordingButtonState()
            }
        }
    }

    internal fun updateSidebarChatWidth(sidebarChatWidth: Int) {
        dragLayout.sidebarChatWidth = sidebarChatWidth
        this.sidebarChatWidth = sidebarChatWidth
    }

    fun updateVideoButtons(enabled: Boolean) {
        requireView().findViewById<ImageView>(R.id.button_disable_video_call).isEnabled = enabled
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).isEnabled = enabled
        requireView().findViewById<ImageView>(R.id.controlbar_switch_camera).isEnabled = enabled
    }

    internal fun waitingReceived(assignedColorIndex: Int, callCode: String, duration: Int) {
        this.callCode = callCode

        assignUserColor("sender", assignedColorIndex)
        waitReceived()
    }

    internal fun setupCalleeBranding(httpUrl: r_2) {
        logCs("CallFragment setup callee branding (http)")

        val fragment = this

        // Branding is set up on a background thread
        Thread { loadCalleeBranding(httpUrl, fragment) }.start()
    }

    enum class MultipartyCountdown {
        HIDDEN, SHOWN, TICKING
    }

    enum class Recording {
        DISABLED, ENABLED,
        IN_PROGRESS, ACTIVE,
        OVER_QUOTA
    }

    companion object {
        private var participantLayouts: Map<String, CallLayout> = HashMap()

        private var stripeLayouts: Map<String, CallLayout> = HashMap()

        internal var isRecording = false

        private var areChannelsSplit = false

        internal var receiverPeerConnectionChannel = "sender"

        /**
         * This is companion state shared by all instances. A call counts as multiparty only with
         * more than two participant layouts.
         */
        fun isMultiparty() = participantLayouts.size > 2

        fun isMultipartyOrRecording() = participantLayouts.size > 2 || areChannelsSplit

        /**
         * In a one-to-one call without split channels, every channel maps to the single "sender"
         * peer connection.
         */
        fun getReceiverPeerConnectionChannel(channel: String = "sender") =
            if (isMultipartyOrRecording()) channel else "sender"
    }
}
