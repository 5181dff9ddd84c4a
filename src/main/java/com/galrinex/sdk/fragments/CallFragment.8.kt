package com.galrinex.sdk.fragments

import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.accountUrl
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView

internal class CallFragment : Fragment() {
    private var maximizedLayout: StaticLayout? = null
    private var maximizedChannel = ""
    private val screenSharingChannels = ArrayList<String>()

    private var isRoomLocked = false

    private lateinit var parentFragment: CallContainerFragment

    private lateinit var chatView: ChatView
    private var waitingView: WaitingView? = null
    private val chatMessages = ArrayList<ChatMessage>()
    private val participantColors = HashMap<String, Int>()
    private var isChatDisabled = false
    private var callCode = ""
    private var queuingNumber = 0

    private var isSelfieVisible: Boolean? = null

    private val participantChannels = ArrayList<String>()

    private lateinit var dragLayout: DragLayout

    internal fun chatMessageReceived(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)

        chatView.handleMessage(chatMessage)

        // The unread icon and pulse animation appear only while the chat is hidden.
        if (!isChatVisible()) {
            view!!.findViewById<ImageView>(R.id.button_chat)
                .setImageResource(R.drawable.grv_ic_chat_unread)
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).beVisible()
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.grv_chat_indicator_pulsing
                )
            )
        }
    }

    /**
     * The 500 ms delay defers the waiting view. It is created only on first use and reused on
     * later calls. It reports the socket as connected only when no queue position is known
     * (queuingNumber is 0).
     */
    private fun waitReceived() {
        Handler().postDelayed({
            if (waitingView == null) {
                waitingView = getWaitingView()
            }
            if (queuingNumber == 0) {
                waitingView!!.socketConnected()
            }
        }, 500)
    }

    internal fun disableChat() {
        view!!.findViewById<ImageView>(R.id.button_chat).beGone()
        isChatDisabled = true
    }

    internal fun assignUserColor(channel: String, partyColor: Int) {
        "CallFragment assign user color channel $channel, partyColor $partyColor".logCs()
        // Only the first color assigned to a channel is kept, so repeat calls for the same channel
        // leave it unchanged.
        if (channel !in participantColors) {
            // Hue moves 65 degrees per party order, wrapping at 360. For example, party 1 gives 0,
            // party 3 gives 130, and party 7 gives 30. Saturation and lightness are fixed at 0.5.
            val color = ColorUtils.HSLToColor(
                floatArrayOf(((65 * (partyColor - 1)) % 360).toFloat(), 0.5f, 0.5f)
            )
            // An alpha of 183 out of 255 makes the stored color about 72% opaque.
            val alpha = ColorUtils.setAlphaComponent(color, 183)
            participantColors[channel] = alpha
        }
    }

    internal fun createFragmentVideoRenderers() {
        // In audio-only calls the selfie is hidden and the sender layout is never initialized.
        if (!parentFragment.peerController.videoCallEnabled) {
            isSelfieVisible = false
            dragLayout.beInvisible()
        }

        for ((key, value) in participantLayouts) {
            if (!parentFragment.peerController.videoCallEnabled && key == "sender") {
                continue
            }

            value.initialize(
                activity, parentFragment, parentFragment.rootEglBase?.eglBaseContext,
                parentFragment.peerController.videoCallEnabled
            )
        }

        updateVideoView()
    }

    internal fun callConnected() {
        if (parentFragment.isDestroyed)
            return

        checkKeepScreenOnState()

        updateVideoView()

        updateDuration(0)
        checkCallDurationVisibility()

        if (parentFragment.isDirectCode && isRoomLocked) {
            if (parentFragment.isUserPro) {
                moveRoomLockLeft()
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper)
            .beVisibleIf(parentFragment.isUserPro)

        view!!.findViewById<RelativeLayout>(R.id.controlbar_left_holder)
            .beVisibleIf(parentFragment.isOurApp && parentFragment.isUserPro)

        updateCodeText()

        waitingView?.beGone()

        view!!.findViewById<ImageView>(R.id.button_chat).alpha = 1f

        // Without remote video the maximized view shows a placeholder tinted with the
        // participant's color.
        if (!maximizedLayout!!.hasVideo) {
            maximizedLayout!!.findViewById<ImageView>(R.id.static_video_placeholder).beVisible()
            updateMaximizedRendererColor()
        } else {
            maximizedLayout!!.findViewById<ImageView>(R.id.static_video_placeholder).beGone()
        }

        if (!isTransparentChatVisible() && stripeLayouts.isNotEmpty()) {
            view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                .beVisible()
        }
    }

    internal fun callJoined(partyColor: Int, callCode: String, directCode: String, accountIdForBranding: String) {
        this.callCode = callCode
        updateCodeText()
        assignUserColor("sender", partyColor)
        waitingView?.beGone()
        "Call joined, directCode: $directCode, accountIdForBranding: $accountIdForBranding".logCs()
        when {
            directCode.isNotEmpty() -> {
                setupCalleeBranding(directCode)
            }
            accountIdForBranding.isNotEmpty() -> {
                setupCalleeBranding(accountUrl().addPath(accountIdForBranding))
            }
        }
    }

    internal fun callerLeft(channel: String) {
        "CallFragment caller left $channel, at ${participantChannels.size} participants".logCs()
        // With two or fewer channels (sender plus one peer) nothing is removed, so the one-to-one
        // layout stays intact.
        if (participantChannels.size <= 2) {
            return
        }

        participantChannels.remove(channel)

        // Dropping to two channels returns the call to one-to-one mode, so the stripe is hidden
        // and the drag layout leaves multiparty mode.
        if (participantChannels.size == 2) {
            toggleMultipartyStripeVisibility(false)
            dragLayout.toggleMultiparty(false)

            if (channel == maximizedChannel) {
                toggleSelfie(nonSenderChannel)
            }

            if (isSenderMaximized) {
                val otherChannel = participantChannels.firstOrNull {
                    it != "sender" && it != channel
                } ?: return

                // The video and connection flags are read before the map entry is replaced, so the
                // drag layout inherits the remaining peer's state.
                val hasVideo = participantLayouts[otherChannel]!!.hasVideo
                val hasConnection = participantLayouts[otherChannel]!!.hasConnection
                participantLayouts[otherChannel] = dragLayout
                participantLayouts[otherChannel]!!.hasVideo = hasVideo
                participantLayouts[otherChannel]!!.hasConnection = hasConnection
                markMaximizedDraglayout(false)
                dragLayout.beVisible()
                dragLayout.containsLocalStream = false
            } else {
                // The sender's own stream moves to the small draggable renderer while a peer fills
                // the main view.
                parentFragment.peerController.updateStreamRenderer(
                    "sender",
                    dragRenderer
                )
                participantLayouts["sender"] = dragLayout
            }
        }

        if (participantChannels.size > 2) {
            if (!isSenderMaximized) {
                maximizeStaticLayout(nonSenderChannel)
            }
        } else {
            markMaximizedDraglayout(false)
        }

        // The channel is detached from the stripe and its layout released before its map entry is
        // dropped.
        view!!.findViewById<LinearLayout>(R.id.call_multiparty_stripe).removeView(stripeLayouts[channel])
        "CallFragment removing participantLayout $channel".logCs()
        participantLayouts[channel]?.release()
        participantLayouts.remove(channel)

        if (isSenderMaximized && participantChannels.size == 2) {
            updatePreviews()
            maximizedRenderer.toggleForceFit(
                if (!isSenderMaximized)
                    maximizedChannel in screenSharingChannels
                else
                    false
            )
            maximizedRenderer.setFill()
        }
    }

    internal fun connectedToRoom(params: SignalingParameters) {
        dragLayout.setCallEstablished()

        if (params.code != null) {
            callCode = params.code!!
        }

        waitingView?.connectedToRoom()

        val channel = params.channel

        // Any earlier entry for this channel is removed and its renderer released first. A
        // rejoining channel is then added once, with a fresh layout.
        participantChannels.remove(channel)

        participantLayouts[channel]?.release()

        val currentLayout = participantLayouts.remove(channel)
        if (currentLayout != null) {
            parentFragment.peerController.releasePeerConnectionRenderer(channel, currentLayout.renderer)
        }

        "CallFragment connectedToRoom $channel, participants count before ${participantChannels.size}".logCs()

        // An empty channel only updates the call code and waiting view. No participant is added.
        if (channel.isNotEmpty()) {
            if (participantChannels.size == 2 && isSenderMaximized) {
                dragLayout.beInvisible()
            }

            participantChannels.add(channel)

            dragLayout.toggleMultiparty(participantChannels.size > 2)

            assignUserColor(channel, params.partyOrder)

            // Channels arriving after the call is established go to the stripe. Earlier ones fill
            // the receiver view.
            if (parentFragment.isCallEstablished) {
                addLayoutToStripe(channel)
                areChannelsSplit = true
            } else {
                fillReceiverChannel(channel)
            }

            // The first channel that joins before establishment becomes the maximized one.
            if (!parentFragment.isCallEstablished && maximizedChannel.isEmpty()) {
                maximizedChannel = channel
            }
        }
    }

    internal fun connectionBroke(id: String) {
        remoteProblemStarted(id)
    }

    fun checkKeepScreenOnState() {
        // The screen stays on while any layout shows video, while video calling is enabled, or
        // while the waiting view is visible.
        val isCallEstablished = participantLayouts.isNotEmpty() && participantLayouts.values.any { it.hasVideo }
                || (stripeLayouts.isNotEmpty() && stripeLayouts.values.any { it.hasVideo })
        view!!.findViewById<FrameLayout>(R.id.call_frame)?.keepScreenOn =
                isCallEstablished
                        || parentFragment.peerController.videoCallEnabled
                        || waitingView!!.isVisible
    }

    /**
     * These layout maps belong to the class, not to one fragment, so they are shared by every
     * instance and outlive a recreated fragment.
     */
    companion object {
        var areChannelsSplit: Boolean = false
        private val participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private val stripeLayouts: MutableMap<String, CallLayout> = HashMap()
    }
}
