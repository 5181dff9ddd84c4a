package com.galrinex.sdk.fragments

import android.os.Bundle
import android.os.Handler
import android.graphics.drawable.ColorDrawable
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeInIf
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getOrientationInt
import com.galrinex.sdk.extensions.getTinyMargin
import com.galrinex.sdk.extensions.isLTRLayout
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout

class CallFragment : Fragment() {

    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,
        ACTIVE,
        OVER_QUOTA
    }

    companion object {
        /**
         * These are companion members, so every CallFragment instance shares them and they outlive
         * a single fragment's view.
         */
        private var isRecording: Boolean = false

        // all participants with renderers, including the sender
        private var participantLayouts: MutableMap<String, CallLayout> = hashMapOf()

        // channel id to stripe layout
        private var stripeLayouts: MutableMap<String, CallLayout> = hashMapOf()
    }

    private lateinit var parentFragment: CallContainerFragment
    private lateinit var dragLayout: DragLayout
    private var maximizedLayout: StaticLayout? = null
    private var isSelfieVisible: Boolean? = null

    private var recordingButtonState = Recording.ENABLED

    // channel of the currently stretched peer
    private var maximizedChannel: String = ""

    private var isOurConnectionOK: Boolean = true

    private var autoSwitchTalkingIsEnabled = true

    // avatar color per participant
    private var participantColors: HashMap<String, Int> = hashMapOf()

    private var screenSharingChannels: ArrayList<String> = arrayListOf()
    private var disconnectedIds = hashSetOf<String>()

    private lateinit var chatView: ChatView

    private fun isTabletLandscape(): Boolean {
        return this::chatView.isInitialized && chatView == requireView().findViewById<ChatView>(R.id.chat_sidebar)
    }

    private fun markMaximizedDraglayout(markDragLayout: Boolean) {
        dragLayout.recalculatePosition(false, 0L)
        isSelfieVisible = true
        dragLayout.beVisible()
        // Alpha 255 shows the renderer frame's background as a mark and 0 hides it; the frame must
        // already have a background.
        dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).background.alpha = if (markDragLayout) 255 else 0
    }

    private fun maximizeStaticLayout(channel: String, hasManuallyFocused: Boolean = false) {
        "CallFragment maximize static layout $channel".logCs()
        // Tapping the already maximized channel swaps nothing; a manual tap only toggles automatic
        // switching to the talking participant.
        if (channel == maximizedChannel) {
            if (hasManuallyFocused) {
                autoSwitchTalkingIsEnabled = !autoSwitchTalkingIsEnabled
                setActiveMarkFrameInStripeLayout(channel)
            }
            return
        }

        if (isRecording)
            parentFragment.sendFocusMessage(channel)

        if (hasManuallyFocused)
            autoSwitchTalkingIsEnabled = false

        //nothing to swap with if the current channel is neither the sender nor in the stripe
        if (maximizedChannel != "sender" && !stripeLayouts.containsKey(maximizedChannel)) {
            return
        }

        //only show warnings if we have connection
        if (isOurConnectionOK) {
            val warningHolder = requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)
            warningHolder.fadeInIf(disconnectedIds.contains(channel))
        }

        // Captured before the renderer is released and before maximizedChannel is overwritten,
        // since both are needed to restore the old layout.
        val oldMaximizedChannel = maximizedChannel
        releaseMaximizedRenderer()

        //if old video layout was selfie, store info about having video and internet connection
        val oldHasVideo = participantLayouts["sender"]?.hasVideo
        val oldHasConnection = participantLayouts["sender"]?.hasConnection

        //the sender's stream belongs to the drag layout again
        participantLayouts["sender"] = dragLayout

        parentFragment.peerController
            .updateStreamRenderer(channel, getMaximizedRenderer(), true)

        // When the selfie leaves the big view, it gets back its flags and the drag renderer.
        if (oldMaximizedChannel == "sender") {
            dragLayout.hasVideo = oldHasVideo!!
            dragLayout.hasConnection = oldHasConnection!!
            parentFragment.peerController
                .updateStreamRenderer("sender", getDragRenderer(), false)
        }

        maximizedChannel = channel
        maximizedLayout?.also {
            participantLayouts[channel] = it

            val targetStripeLayout = stripeLayouts[channel]
            if (targetStripeLayout != null) {
                it.hasVideo = targetStripeLayout.hasVideo
                it.hasConnection = targetStripeLayout.hasConnection
            }

            it.setContainsLocalStream(false)
        }

        updateMaximizedRendererColor()

        // An empty old channel means nothing was maximized before, so there is no layout to
        // restore.
        val isMultiCall = oldMaximizedChannel.isNotEmpty()
        //put the previously maximized channel back into its own layout
        if (isMultiCall)
            participantLayouts[oldMaximizedChannel] = if (oldMaximizedChannel == "sender") dragLayout else stripeLayouts[oldMaximizedChannel]!!

        handleMirrors()

        setActiveMarkFrameInStripeLayout(channel)

        // The drag layout is shown again and its mark removed whenever the selfie was visible or
        // just left the big view.
        if (isSelfieVisible == true || oldMaximizedChannel == "sender")
            markMaximizedDraglayout(false)

        // Force-fit is on only while a screen-sharing channel is maximized and is re-evaluated on
        // every swap.
        getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(maximizedChannel))
    }

    private fun moveMultipartyCountdown() {
        requireView().findViewById<TextView>(R.id.multiparty_countdown)?.animate()
                ?.x(getMultipartyCountdownX())
                ?.y(getTopY())
    }

    private fun moveRecordingOrReportIndicatorX() {
        // Without an attached context the requireContext calls below would throw.
        context ?: return

        // With the selfie in the top-left corner, the indicator sits beside it, pulled in by a
        // tiny margin; otherwise it sits at the activity margin.
        val recordingIndicatorX = if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            val newX = getNewX(requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator))

            newX - requireContext().getTinyMargin()
        } else
            requireContext().getActivityMargin()

        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).animate().apply {
            x(recordingIndicatorX)
        }

        requireView().findViewById<TextView>(R.id.call_recording_indicator_description).animate().apply {
            x(getRecordingDescriptionX())
        }
    }

    private fun moveRoomLockLeft() {
        with(requireView().findViewById<ImageView>(R.id.controlbar_lock)) {
            beInvisible()
            // The lock is hidden during a 1 ms move and shown in the end action, so the jump is
            // never seen.
            requireView().findViewById<ImageView>(R.id.controlbar_lock).animate()
                .setDuration(1)
                .x(0f)
                .withEndAction {
                    requireView().findViewById<ImageView>(R.id.controlbar_lock).beVisible()
                }
        }
    }

    private fun onRestoreInstantState(savedInstanceState: Bundle?) {
        // A missing bundle or key leaves the chat hidden.
        if (savedInstanceState?.getBoolean("com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY", false) == true)
            updateChatVisibility()
    }

    private fun recheckCornerItems() {
        // lay out the corner items once more after a delay
        Handler().postDelayed({
            // The callback runs 1000 ms later, when the container may already be destroyed.
            if (!parentFragment.isDestroyed) {
                moveAllCornerItems()
                dragLayout.recalculatePosition()
            }
        }, 1000)
    }

    private fun recheckScaleTypes() {
        participantLayouts.values.forEach {
            val renderer = it.renderer
            renderer.setDeviceOrientation(requireContext().getOrientationInt())
            renderer.recheckScaleType()
        }
        if (isMultiparty()) {
            getMaximizedRenderer().run {
                setDeviceOrientation(requireContext().getOrientationInt())
                recheckScaleType()
            }
        }
    }

    private fun recordingClicked(channel: String) {
        // Clicks are ignored until ICE is connected and while a start or stop is pending;
        // IN_PROGRESS is set before sending, so repeated taps are dropped. DISABLED does nothing.
        if (CallContainerFragment.iceConnected && recordingButtonState != Recording.IN_PROGRESS) {
            "Recording button clicked in state $recordingButtonState".logCs()
            when (recordingButtonState) {
                Recording.OVER_QUOTA -> activity?.toast(R.string.grv_rec_quota_reached)
                Recording.ENABLED -> {
                    recordingButtonState = Recording.IN_PROGRESS
                    updateRecordingButtonState()
                    parentFragment.sendStartRecording(channel)
                }
                Recording.ACTIVE -> {
                    recordingButtonState = Recording.IN_PROGRESS
                    updateRecordingButtonState()
                    parentFragment.sendStopRecording()
                }
                else -> return
            }
        }
    }

    // once the drag renderer is laid out, move the corner items and the stripe
    private fun refreshAppParticipants() {
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first layout pass, so the items move once per call.
                getDragRenderer().viewTreeObserver.removeOnGlobalLayoutListener(this)

                moveAllCornerItems()

                with (requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)) {
                    if (this.isVisible()) {
                        animate().x(getStripeX()).y(getStripeY())
                    }
                }
            }
        }
        getDragRenderer().viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun connectionStatusChangedAction() = { isConnected: Boolean ->
        if (isAdded && maximizedChannel.isNotEmpty()) {
            isOurConnectionOK = isConnected

            participantLayouts.values.forEach { it.hasConnection = isConnected }

            stripeLayouts.forEach { (participantId, participantLayout) ->
                val avatarColor = (if (isConnected) participantColors[participantId] else null) ?: getDarkAvatarColor()

                participantLayout.hasConnection = isConnected

                participantLayout
                        .findViewById<StaticLayout>(R.id.static_video_percent_layout)
                        .background = ColorDrawable(avatarColor)
            }
            // The dark color also applies when the maximized layout has video or is null; only a
            // connected, video-less peer shows its color.
            val maximizedLayoutIdColor = if (!isConnected || (maximizedLayout?.hasVideo != false))
                getDarkAvatarColor()
            else
                participantColors[maximizedChannel] ?: getDarkAvatarColor()
            maximizedLayout
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.background = ColorDrawable(maximizedLayoutIdColor)

            maximizedLayout?.hasConnection = isConnected

            // The drag layout is skipped only in a one-to-one call with the sender maximized.
            if (!isSenderMaximized() || isMultiparty())
                dragLayout.hasConnection = isConnected

            chatView.setConnectionStatus(isConnected)
            toggleReconnectionWarning(isConnected, true)
            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeInIf(!isConnected)
        }
    }

    private fun roomLockMoveAction(view_controlbar_lock: ImageView) = { animationDuration: Long ->
        view_controlbar_lock.beInvisible()
        val newX = if (view_controlbar_lock.context.isLTRLayout())
            0f
        else
            view_controlbar_lock.width + (requireView().findViewById<TextView>(R.id.controlbar_code)?.width?.toFloat() ?: 0f) + view_controlbar_lock.context.getActivityMargin()
        requireView().findViewById<ImageView>(R.id.controlbar_lock)?.animate()?.run {
            setDuration(animationDuration)
            x(newX)
        }
    }

    private fun hideDragLayoutAction() = {
        dragLayout.beInvisible()
    }
}
