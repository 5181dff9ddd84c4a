package com.galrinex.sdk.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.isGone
import com.galrinex.sdk.extensions.isLTRLayout
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.defaultBackroundUrl
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DirectCodeWaitingView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.setHtmlText

class CallFragment : Fragment() {

    companion object {
        /**
         * These maps live in the companion object, so every CallFragment instance shares them and
         * they outlast a recreated fragment, for example after rotation.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
    }

    private lateinit var chatView: ChatView
    private lateinit var dragLayout: DragLayout
    private var isAfterRotate = false
    private var isFragmentVisible = false
    private var isRoomLocked = false
    private var isSelfieVisible: Boolean? = null
    private var maximizedLayout: StaticLayout? = null
    private lateinit var parentFragment: CallContainerFragment
    private var queuingNumber = 0
    private var renegotiationEnded = false
    private var timer = 0
    private var waInitialAddedOnStripe = false
    private var waitingView: WaitingView? = null
    private var maximizedChannel = ""
    private var screenSharingChannels = ArrayList<String>()
    private var muteStates = HashMap<String, Boolean>()
    private var disconnectedIds = HashSet<String>()

    private var autoSwitchTalkingIsEnabled = true

    override fun onPause() {
        super.onPause()
        if (isFragmentVisible) {
            if (::dragLayout.isInitialized) {
                dragLayout.findViewById<ProgressDots>(R.id.video_progress_dots).stopProgress()
            }
        }
    }

    internal fun reconnected(id: String) = remoteProblemStopped(id)

    internal fun remoteMediaStreamChanged(hasVideo: Boolean, channel: String) {
        // Only one update is skipped: in a multiparty or recording call, the "sender" channel
        // losing video. Every other change is applied.
        if (!isMultipartyOrRecording() || channel != "sender" || hasVideo) {
            // Outside multiparty or recording, every update is filed under nonSenderChannel,
            // whatever channel name arrives.
            val constChannel = if (isMultipartyOrRecording()) channel else nonSenderChannel
            participantLayouts[constChannel]?.hasVideo = hasVideo
            stripeLayouts[constChannel]?.hasVideo = hasVideo
            streamsChanged()

            if (hasVideo) {
                grabAvatar(constChannel)
            }

            // When a channel other than the sender is maximized, maximizedLayout must be set, or
            // the !! throws.
            if (channel == maximizedChannel && !isSenderMaximized()) {
                maximizedLayout!!.hasVideo = hasVideo
            }

            if (isMultiparty()) {
                // The first video change in a multiparty call puts the initial channel on the
                // stripe. The flag keeps this to once per fragment instance.
                if (!waInitialAddedOnStripe) {
                    val initialChannel = nonSenderChannel
                    addLayoutToStripe(initialChannel)
                    parentFragment.peerController.updateStreamRenderer(initialChannel, stripeLayouts[initialChannel]!!.renderer, true)
                    stripeLayouts[initialChannel]!!.toggleMutedIconVisibility(isMultiparty() && muteStates[initialChannel] == true)
                    stripeLayouts[initialChannel]!!.findViewById<ImageView>(R.id.static_video_maximized_marker).run {
                        updateActiveFrameForVideoMaximizedMarker(this)
                        beVisible()
                    }
                    (stripeLayouts[initialChannel] as StaticLayout).stopProgressDots()
                    waInitialAddedOnStripe = true
                    maximizedRenderer.toggleForceFit(initialChannel in screenSharingChannels)
                } else if (constChannel == maximizedChannel) {
                    // If both maps hold the same layout object for this channel, the stream is
                    // drawn on the maximized layout. Otherwise it is drawn on the channel's own
                    // stripe layout.
                    val layoutToDisplayOnMaximized = if (stripeLayouts[channel] == participantLayouts[channel]) {
                        maximizedLayout
                    } else {
                        stripeLayouts[channel]
                    }
                    parentFragment.peerController.updateStreamRenderer(channel, layoutToDisplayOnMaximized!!.renderer, true)
                }
            }

            if (isMultiparty() && stripeLayouts[constChannel] is StaticLayout) {
                (stripeLayouts[constChannel] as StaticLayout).stopProgressDots()
            }

            if (constChannel == maximizedChannel) {
                // This runs only when a waiting view exists and is gone. A null waitingView skips
                // it.
                if (waitingView?.isGone == true) {
                    // While timer is 0 or 1, the colour update is posted 500 ms later instead of
                    // running now.
                    if (timer > 1) {
                        updateMaximizedRendererColor()
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            updateMaximizedRendererColor()
                        }, 500)
                    }
                }
            }
        }
    }

    internal fun onRenegotiationStarted(channel: String) {
        // renegotiationEnded is only ever set to true, so after the first end, later starts leave
        // the video buttons enabled.
        if (renegotiationEnded) return
        updateVideoButtons(false)
    }

    internal fun onRenegotiationEnded(channel: String) {
        renegotiationEnded = true
        updateVideoButtons(true)
    }

    internal fun onMedia(message: WebSocketMessage) {
        // id must be non-null. A null receiving counts as a problem starting.
        if (message.receiving == true) remoteProblemStopped(message.id!!)
        else remoteProblemStarted(message.id!!)
    }

    internal fun onTalking(id: String) {
        if (autoSwitchTalkingIsEnabled) maximizeStaticLayout(id)
    }

    internal fun onIncomeQueueCallUpdate(num: Int) {
        if (num == 0) {
            requireView().findViewById<TextView>(R.id.incoming_queue_text).beGone()
        } else {
            val text1 = getString(
                    R.string.grv_call_activity_incoming_queuing_galrinex_text,
                    num.toString())
            val text2 = when {
                parentFragment.isCallEstablished -> getString(
                        R.string.grv_call_activity_incoming_queuing_add_user)
                else -> ""
            }
            // When the call is not established, text2 is empty and the text ends with a space.
            val text = "$text1 $text2"

            requireView().findViewById<TextView>(R.id.incoming_queue_text).apply {
                setHtmlText(text) {
                    // Only the "add_user" link in the HTML text acts.
                    if (it == "add_user") addQueuedFirstUserToCall()
                }
                beVisible()
            }
        }
        // Runs after the queue text is shown or hidden, so the preview position is recalculated
        // against it.
        dragLayout.recalculatePosition()
    }

    internal fun onOutcomeQueueCallUpdate(num: Int) {
        queuingNumber = num
        // The number is stored even when it is 0. Only a DirectCodeWaitingView is told, and only
        // for positive counts.
        if (num > 0) {
            (waitingView as? DirectCodeWaitingView)?.callInQueue(num)
        }
    }

    // roomLocked / roomUnlocked
    internal fun onRoomLockChanged(roomLocked: Boolean, duration: Long) {
        // requireView() would throw if the fragment is not added.
        if (!isAdded) return
        isRoomLocked = roomLocked
        if (roomLocked) {
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.run {
                setImageResource(R.drawable.grv_ic_locked)
            }
            requireView().findViewById<TextView>(R.id.controlbar_code)?.fadeOut()
            requireView().findViewById<ImageView>(R.id.controlbar_share)?.run {
                animate()
                        .alpha(0f)
                        .withEndAction {
                            // Lock visibility is updated only once the share button's fade-out
                            // ends.
                            updateLockBtnVisibility(parentFragment.isUserPro)
                        }
            }
        } else {
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.let { lockBtn ->
                lockBtn.setImageResource(R.drawable.grv_ic_unlocked)
                // In LTR layouts the lock slides to the share button's right edge, or to 0 if that
                // button is missing. In RTL it slides to x = 0.
                val translation = if (lockBtn.context.isLTRLayout()) {
                    requireView().findViewById<ImageView>(R.id.controlbar_share)?.right?.toFloat() ?: 0f
                } else 0f
                lockBtn.animate()
                        .setDuration(duration)
                        .x(translation)
                requireView().findViewById<TextView>(R.id.controlbar_code)?.fadeIn()
                requireView().findViewById<ImageView>(R.id.controlbar_share)?.fadeIn()
            }
            updateLockBtnVisibility(parentFragment.isUserPro)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::chatView.isInitialized) {
            outState.putBoolean("com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY", chatView.isVisible)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPaddings()
        setupWaitingView()
        if (!parentFragment.isDirectCode) setupCalleeBackground(defaultBackroundUrl())

        // Any saved state, not only rotation, marks the view as recreated.
        if (savedInstanceState != null) isAfterRotate = true
        if (isFragmentVisible) initFragment()
        onRestoreInstantState(savedInstanceState)
    }

    internal fun refreshDragLayoutPosition() {
        dragLayout.refreshPreviewPosition(dragLayout.isVisible)
        // A missing disable-video button reads as null, not false, so the preview stays hidden.
        if (dragLayout.hasVideo && requireView().findViewById<ImageView>(R.id.button_disable_video_call).let { it?.isActivated == false }) {
            dragLayout.beVisible()

            // Going from false to true is posted to the next main-loop pass. From null or true it
            // is set at once.
            if (isSelfieVisible == false) {
                Handler(Looper.getMainLooper()).post {
                    isSelfieVisible = true
                }
            } else {
                isSelfieVisible = true
            }
        }
    }

    internal fun remoteProblemStarted(id: String) {
        if (isAdded) {
            // An id is recorded only while the fragment is added and ICE is connected.
            if (CallContainerFragment.iceConnected) {
                disconnectedIds.add(id)
            }
        }
        Handler().postDelayed({
            if (isMultiparty()) {

            }
        }, 1000)
    }

    internal fun remoteProblemStopped(id: String) {
        activity?.runOnUiThread {
        }
    }

    internal fun releaseRenderers(disconnect: Boolean, channel: String) {
        // The local renderer is released whenever a "sender" layout exists, whatever the value of
        // disconnect.
        if (participantLayouts["sender"] != null) {
            logCs("CallFragment releasing local renderer")
            localRenderer?.release()
        }
        // All participant layouts are released only on a disconnect with an empty channel. The
        // maps keep their entries.
        if (disconnect && channel.isEmpty()) {
            logCs("CallFragment releasing renderer $channel")
            participantLayouts.values.forEach { layout ->
                layout.release()
            }
        }
    }
}
