package com.galrinex.sdk.fragments

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.getRealScreenSize
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.ui.BasicCodeWaitingView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon

class CallFragment : Fragment() {

    private lateinit var chatView: ChatView
    private var containerWidth: Int = 0
    private lateinit var dragLayout: DragLayout
    private var holder: View? = null
    private var isRoomLocked: Boolean = false
    private var isSelfieVisible: Boolean? = null
    private var maximizedLayout: StaticLayout? = null
    private lateinit var parentFragment: CallContainerFragment
    private var waitingView: WaitingView? = null
    private var participantColors: HashMap<String, Int> = hashMapOf()
    private var callCode: String = ""
    private var ownChannel: String = ""
    private var recordingButtonState = Recording.ENABLED
    private var recordingIds: Array<String> = emptyArray()
    private var maximizedChannel: String = ""
    private var isOurConnectionOK = true
    private var autoSwitchTalkingIsEnabled: Boolean = true

    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,
        ACTIVE,
        OVER_QUOTA
    }

    /**
     * Only a channel already in participantLayouts may be passed; an unknown channel throws on the
     * non-null assertion below.
     */
    private fun takeRendererSnapshot(channel: String) {
        logCs("CallFragment take renderer snapshot of channel $channel")
        //Take snapshot from a remote video stream to show in chat
        val layout = participantLayouts[channel]!!
        val renderer = layout.renderer
        val hasVideo = layout.hasVideo
        if (hasVideo) { // save snapshot as avatar
            // The listener fires on the renderer's thread with a full-scale (1f) bitmap, so UI
            // work is posted to the UI thread.
            renderer.addFrameListener(object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap) {
                    // Frames can still arrive after the fragment is detached or the container is
                    // destroyed; those are dropped so no view or activity is touched.
                    if (this@CallFragment.isAdded && !parentFragment.isDestroyed) {
                        activity?.runOnUiThread {
                            try {
                                // The listener removes itself on its first delivered frame so only
                                // one snapshot replaces the avatar.
                                renderer.removeFrameListener(this)
                            } catch (e: NullPointerException) {
                                logCs(e)
                            }
                            participantAvatars[channel] =
                                ChatAvatar(getRoundedAvatar(bitmap), true)
                            chatView.refreshAvatars()
                        }
                    }
                }
            }, 1f)
        }
    }

    private fun toggleChat() {
        // Chat cannot be opened or closed until ICE has connected.
        if (!CallContainerFragment.iceConnected) return
        updateChatVisibility()
    }

    private fun toggleMultipartyStripeVisibility(isVisible: Boolean) {
        // Moving the stripe to twice the screen height pushes it fully off screen, beyond any
        // slide animation, in addition to hiding it.
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).y =
            when (isVisible) {
                true -> stripeY
                false -> requireContext().getRealScreenSize().y.times(2).toFloat()
            }
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
            .beVisibleIf(isVisible)
    }

    private fun toggleReconnectionWarning(ourConnectionOK: Boolean, ourSide: Boolean) {
        if (!ourConnectionOK) {
            // Only the text changes here; showing or hiding the warning holder is left to the
            // caller.
            requireView().findViewById<TextView>(R.id.call_reconnection_warning).text =
                getReconnectionText(ourSide)
        }
    }

    private fun toggleRecordingIndicatorVisibility(addNew: Boolean) {
        logCs("Toggle recording indicator visibility. addNew? $addNew")
        if (addNew) {
            parentFragment.playRecordingSound()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
                .resetPulses()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
                .fadeIn()
            ContextCompat.getDrawable(
                requireContext(),
                when (isOtherSideRecording() && !recordingIds.contains(ownChannel)) {
                    true -> R.drawable.grv_recording_content_circle
                    false -> {
                        recordingButtonState = Recording.ACTIVE
                        R.drawable.grv_recording_content_square
                    }
                }
            ).let {
                requireView().findViewById<ImageView>(R.id.controlbar_recording_content)
                    .background = it
            }
        } else {
            // The indicator stays while any recording is still marked active in the shared
            // isRecording flag.
            if (!isRecording) {
                requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
                    .fadeOut()
                requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
                    .fadeOut()
            }
        }
    }

    private fun toggleRoomLock() {
        isRoomLocked = !isRoomLocked
        parentFragment.sendRoomLockChanged(isRoomLocked)
    }

    private fun toggleSelfie(channel: String) {
        // In multiparty the sender cannot be swapped out while maximized, and the current
        // maximized channel must have a stripe slot to return to; both guards make the later
        // assertions hold.
        if (isSenderMaximized() && isMultiparty()) return
        if (isMultiparty() && stripeLayouts[maximizedChannel] == null) return

        logCs("Toggle selfie to $channel from $maximizedChannel")
        parentFragment.sendFocusMessage("sender")

        // Read before the layouts are reassigned so the channel's fit mode carries over to the
        // maximized renderer.
        val forceFit = participantLayouts[channel]?.renderer?.forceFit
        releaseMaximizedRenderer()

        // Flags are captured first because the map entries are overwritten below; a missing
        // channel counts as no video and no connection.
        val hasVideo = participantLayouts[channel]?.hasVideo ?: false
        val maximizedLayoutHasVideo = maximizedLayout!!.hasVideo
        val hasConnection = participantLayouts[channel]?.hasConnection ?: false
        val maximizedLayoutHasConnection = maximizedLayout!!.hasConnection

        when (isMultiparty().not()) {
            true -> {
                // One-to-one: the previously maximized channel moves into the drag layout and
                // keeps its own video and connection flags.
                participantLayouts[maximizedChannel] = dragLayout
                participantLayouts[maximizedChannel]!!.hasVideo = maximizedLayoutHasVideo
                participantLayouts[maximizedChannel]!!.hasConnection =
                    maximizedLayoutHasConnection

            }
            false -> {
                // Empty maximizedChannel means nothing is maximized yet, so there is no layout to
                // hand back.
                if (maximizedChannel.isNotEmpty()) {
                    participantLayouts[maximizedChannel] = stripeLayouts[maximizedChannel]!!
                    markMaximizedDraglayout(true)
                    isSelfieVisible = false
                    dragLayout.beInvisible()
                }
            }
        }

        if (isMultiparty() && isOurConnectionOK) {
            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)
                .fadeOut()
        }

        maximizedChannel = channel
        participantLayouts[channel] = maximizedLayout!!
        participantLayouts[channel]!!.hasVideo = hasVideo
        participantLayouts[channel]!!.hasConnection = hasConnection

        for ((key, value) in participantLayouts) {
            // Only the "sender" entry is marked as holding the local stream after the swap.
            value.containsLocalStream = key == "sender"
        }

        if (isMultiparty().not()) {
            if (isSenderMaximized()) {
                setDarkMaximizedBackground()

                try {
                    participantColors[getLayoutChannel(dragLayout)]?.let {
                        dragLayout
                            .findViewById<ImageView>(R.id.video_placeholder)
                            .background =
                            ColorDrawable(it)
                    }
                } catch (e: NoSuchElementException) {
                    e.printStackTrace()
                }
            } else {
                if (parentFragment.isCallEstablished()) {
                    if (maximizedLayout!!.hasVideo) {
                        setDarkMaximizedBackground()
                    } else {
                        maximizedLayout!!
                            .findViewById<StaticLayout>(R.id.static_video_percent_layout).background =
                            when (maximizedLayout!!.hasConnection) {
                                // Throws if the channel has no assigned color.
                                true -> ColorDrawable(participantColors[channel]!!)
                                false -> ColorDrawable(getDarkAvatarColor())
                            }
                    }
                }
            }
        }

        updatePreviews()

        // The fit mode is reapplied before fill so a forced fit is not lost.
        forceFit?.let { getMaximizedRenderer().toggleForceFit(it) }
        getMaximizedRenderer().setFill()

        stripeLayouts.forEach { (_, layout) ->
            val videoMaximizedMarker =
                layout.findViewById<ImageView>(R.id.static_video_maximized_marker)
            updateActiveFrameForVideoMaximizedMarker(videoMaximizedMarker)
            videoMaximizedMarker.beGone()
        }
    }

    private fun updateActiveFrameForVideoMaximizedMarker(view: View) {
        // A dimmed marker (0.5 alpha) signals that the maximized video follows the active speaker
        // automatically.
        if (autoSwitchTalkingIsEnabled) {
            view.alpha = 0.5f
        } else {
            view.alpha = 1f
        }
    }

    private fun updateChatVisibility() {
        // chatView is set only once chat has been shown, so an uninitialized view means chat is
        // closed.
        if (::chatView.isInitialized) {
            if (chatView.isVisible()) {
                returnFromChat()
            } else {
                goToChat()
            }
        } else {
            goToChat()
        }

        if (isTabletLandscape()) {
            dragLayout.checkBounds(false)
        }
    }

    private fun updateCodeText() {
        requireView().findViewById<TextView>(R.id.controlbar_code).text =
            String.format(getString(R.string.grv_call_code_placeholder), callCode)

        if (parentFragment.isDirectCode()) {
            // Direct codes reapply the current lock state so the lock control matches the code
            // just shown; 0L is passed as the time argument.
            onRoomLockChanged(isRoomLocked, 0L)
        }
    }

    private fun updateLockBtnVisibility(visible: Boolean) {
        logCs("updateLockBtnVisibility $visible")
        when (visible) {
            true -> {
                requireView().findViewById<ImageView>(R.id.controlbar_lock).beVisible()
                requireView().findViewById<ImageView>(R.id.controlbar_share).beVisible()
                requireView().findViewById<TextView>(R.id.controlbar_code).beVisible()
            }
            false -> {
                requireView().findViewById<ImageView>(R.id.controlbar_lock).beGone()
                requireView().findViewById<ImageView>(R.id.controlbar_share).beGone()
                requireView().findViewById<TextView>(R.id.controlbar_code).beGone()
            }
        }
    }

    private fun updateRecordingIndicatorY() {
        // Both indicator views animate to the same y, a tiny margin below the top edge.
        val y = getTopY() + resources.getDimension(R.dimen.grv_tiny_margin)
        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
            .animate().y(y)
        requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
            .animate().y(y)
    }

    private fun updateTimerVisibility() {
        holder?.let {
            // Posting waits for the layout pass, so measuredWidth is the laid-out width rather
            // than 0.
            it.post {
                containerWidth = it.measuredWidth
                checkCallDurationVisibility()
            }
        }
    }

    private fun updateVideoView() {
        dragRenderer.setZOrderMediaOverlay(true)
        dragRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

        handleMirrors()

        getMaximizedRenderer().requestLayout()
    }

    private fun updateWaitingView() {
        (waitingView as? BasicCodeWaitingView)?.updateProStatus(parentFragment.isUserPro())
    }

    companion object {
        /**
         * Companion state is shared by every CallFragment instance and outlives a single
         * fragment's view.
         */
        private var isRecording = false
        private var participantLayouts: MutableMap<String, CallLayout> = hashMapOf()
        private var stripeLayouts: MutableMap<String, CallLayout> = hashMapOf()
    }
}
