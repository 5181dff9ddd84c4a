package com.galrinex.sdk.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getLargerScreens
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarHeight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getPortrait
import com.galrinex.sdk.extensions.getSmallMargin
import com.galrinex.sdk.extensions.getSmallerScreens
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDs
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.math.min

/** Fragment used for the video communication. */
class CallFragment : Fragment() {
    private lateinit var parentFragment: CallContainerFragment
    private var mAppContext: Context? = null

    private var isRoomLocked = false

    private lateinit var dragLayout: DragLayout

    private var maximizedLayout: StaticLayout? = null
    private var sidebarChatWidth = 0
    private var isSelfieVisible: Boolean? = null

    private var callCode: String = ""
    private var ownChannel: String = ""
    private var reconnectionTimeout: Int = 50

    private var maximizedChannel: String = ""
    private var participantChannels: ArrayList<String> = arrayListOf()
    private var screenSharingChannels: ArrayList<String> = arrayListOf()
    private var muteStates: HashMap<String, Boolean> = HashMap()
    private var disconnectedIds: HashSet<String> = HashSet()

    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN
    private var multipartyCountdownSeconds = 0

    private var isOurConnectionOK = true
    private var containerWidth = 0
    private var fullscreen = false

    private var autoSwitchTalkingIsEnabled = true
    private var holder: View? = null

    private var chatView: ChatView? = null
    private var isChatDisabled: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logDs("CallFragment onActivityCreated")

    }

    override fun onResume() {
        super.onResume()
        logDs("CallFragment onResume")
        // Falls back to handleMaximizedLayouts only when no participant is talking.
        if (autoSwitchTalkingIsEnabled)
        {
            val isAnyoneTalking = checkIfAnyoneIsTalking()
            if (!isAnyoneTalking) {
                handleMaximizedLayouts()
            }
        }

    }

    private fun checkIfAnyoneIsTalking(): Boolean
    {
        var isAnyoneTalking = false
        participantLayouts.forEach {
            val (_, layout) = it
            if (layout.getIfIsTalking())
            {
                isAnyoneTalking = true
                // Called for every talking layout in map order, not only the first one.
                maximizeStaticLayout(getLayoutChannel(layout), true)
            }
        }
        return isAnyoneTalking
    }

    private var renegotiationEnded = false

    private var isAfterRotate = false
    private var waitingView: WaitingView? = null
    private var waInitialAddedOnStripe = false

    private var timer: Int = 0

    private var chatMessages: ArrayList<ChatMessage> = ArrayList()
    private var participantAvatars: HashMap<String, ChatAvatar> = HashMap()
    private var participantColors: HashMap<String, Int> = HashMap()

    private var recordingButtonState = Recording.ENABLED
    private var recordingIds: Array<String> = arrayOf()
    private var isFragmentVisible = false
    private var chatLayoutListener: OnGlobalLayoutListener? = null
    private var queuingNumber = 0
    private var callee: DirectUser? = null
    private var calleeBackgroundUrl: String = ""

    companion object
    {

        /**
         * Participant layouts have different channel IDs so this map
         * contains the actual layout and the channel
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

        private var areChannelsSplit = false

        private var isRecording = false

        private const val CHAT_LAYOUT_VISIBILITY = "com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY"
        private const val RECORDING_INDICATOR_FADEOUT_DELAY = 3000L
        private const val AVATAR_GRAB_DELAY = 2000L

        private var receiverPeerConnectionChannel: String = "sender"

    }

    private var wasChatBottomMarginSet = false


    enum class Recording {
        DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA
    }


    val stripeX: Float
        get() {
            val x: Float
            // Out of full fragment mode, or in fullscreen, the stripe starts at the drag layout's
            // x. Otherwise it sits to its right, after a normal margin and any landscape padding.
            if (fullscreen || !parentFragment.isFullFragmentMode()) {
                x = requireView().findViewById<DragLayout>(R.id.drag_layout).x
            } else {
                x = requireView().findViewById<DragLayout>(R.id.drag_layout).right +
                        resources.getDimension(R.dimen.grv_normal_margin) + getStripeLandscapePadding()
            }
            return x
        }


    val stripeY: Float
        get() {
            val y: Float
            // Placed below the drag layout with a normal margin in the first case, otherwise level
            // with its top.
            if (fullscreen || !parentFragment.isFullFragmentMode()) {
                y = requireView().findViewById<DragLayout>(R.id.drag_layout).y + requireView().findViewById<DragLayout>(R.id.drag_layout).height +
                        resources.getDimension(R.dimen.grv_normal_margin)
            } else {
                y = requireView().findViewById<DragLayout>(R.id.drag_layout).y
            }
            return y
        }


    private fun getMultipartyCountdownX(): Float {
        // Same rule as the recording description: right-aligned when the drag layout is TOP_LEFT,
        // otherwise at the left margin.
        return if (DragLayout.getPosition() == DragLayout.Position.TOP_LEFT) {
            getNewX(requireView().findViewById(R.id.multiparty_countdown))
        } else {
            requireContext().getActivityMargin().toFloat()
        }
    }

    private fun addLayoutToStripe(channel: String) {
        logCs("CallFragment adding layout to stripe, channel $channel")

        activity?.let {
            val inflater = it.layoutInflater

            val layout = inflater.inflate(R.layout.grv_static_renderer_layout, requireView().findViewById<LinearLayout>(R.id.call_multiparty_stripe), false) as CallLayout
            val staticlayout = layout as StaticLayout
            staticlayout.setIsOnStripe()
            val stripeHolder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
            val stripe = stripeHolder.findViewById<LinearLayout>(R.id.call_multiparty_stripe)
            stripe.addView(layout)
            // One-shot listener: it runs after the stripe is laid out with the new child, so
            // stripeX and stripeY read measured sizes, and then it removes itself.
            stripe.viewTreeObserver.addOnGlobalLayoutListener(
                object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Visibility only ever changes to visible here. When the transparent chat
                        // shows or ICE is not connected, the holder keeps its current state.
                        if (!isTransparentChatVisible() && CallContainerFragment.iceConnected) {
                            stripeHolder.beVisible()
                        }
                        stripeHolder
                            .animate()
                            .setDuration(1)
                            .x(stripeX)
                            .setDuration(300)
                        stripeHolder.y = stripeY
                        (stripeHolder.findViewById(
                            R.id.call_multiparty_stripe
                        ) as LinearLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)

                    }

                })
            logCs("CallFragment filling participantLayout $channel with $layout")
            participantLayouts[channel] = staticlayout
            // The same layout is registered under the channel in both maps.
            stripeLayouts[channel] = staticlayout
            layout.initialize(
                it,
                parentFragment,
                parentFragment.rootEglBase?.eglBaseContext,
                false
            )

            layout.setOnClickListener {
                maximizeStaticLayout(channel, true)
            }
            // The mute icon is shown only in multiparty calls.
            layout.toggleMutedIconVisibility(isMultiparty() && muteStates[channel] == true)

            // When the layout has a connection, participantColors must already hold this channel,
            // or this throws.
            val color = if (layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).hasConnection) {
                (participantColors[channel]!!)
            } else {
                getDarkAvatarColor()
            }
            layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)

            // The background starts fully transparent.
            layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).background.alpha = 0

            layout.findViewById<ProgressDots>(R.id.static_video_progress_dots).startProgress()
        }
    }

    private fun checkCallDurationVisibility() {
        val isVeryNarrow = containerWidth < 1000
        val callDuration = requireView().findViewById<TextView>(R.id.controlbar_call_duration)
        // Shown only when the container is at least 1000 px wide, ICE is connected and the device
        // is not a smaller screen in portrait.
        callDuration?.beGoneIf(
            !(!isVeryNarrow && CallContainerFragment.iceConnected && !(requireContext().getSmallerScreens() &&
                    requireContext().getPortrait()))
        )

    }

    private fun getLayoutChannel(layout: CallLayout): String {
        participantLayouts.forEach {
            val (channel, `object`) = it
            if (`object` == layout) {
                return channel
            }
        }

        // Empty when the layout is not in participantLayouts.
        return ""
    }

    private fun fillReceiverChannel(peerConnectionChannel: String) {
        // Loops over a copy of the keys so the map can be changed inside the loop without a
        // ConcurrentModificationException. The layout stored under the empty key is moved under
        // the real channel, which keeps the same view.
        participantLayouts.keys.toList().forEach {
            if (it.isEmpty()) {
                logCs("CallFragment filling receiver participant channel $peerConnectionChannel")
                val removedValue = participantLayouts.remove("")
                // Non-null because the empty key was just found and the map holds no null values.
                participantLayouts[peerConnectionChannel] = removedValue!!
            }
        }
    }

    private fun addQueuedFirstUserToCall() {
        parentFragment.addQueuedFirstUserToCall()
    }

    private fun getRightSideWidth(): Int {

        // Fullscreen landscape on a non-larger screen subtracts the navigation bar width. For
        // example, sidebar 300 and bar 48 give 252.
        return sidebarChatWidth + (if (fullscreen && requireContext().getLandscape()) {
            if (!requireContext().getLargerScreens())
                -requireContext().getNavigationBarSize().x
            else
                0
        } else {
            0
        })
    }

    /**
     * Right-aligns the view. For example, width 1080, right side 0, view 200 and margin 32 give x
     * = 848.
     */
    private fun getNewX(view: View): Float = requireContext().getMetrics().widthPixels.toFloat() - getRightSideWidth() - view.width -
            requireContext().getActivityMargin()

    private fun getRoundedAvatar(bitmap: Bitmap): Drawable {
        val dimension = min(bitmap.width, bitmap.height)
        // Centre crop to a square. A 640x480 bitmap gives dimension 480 and offsets (80, 0), so 80
        // px are cut from each side.
        val resizedBitmap = Bitmap.createBitmap(bitmap, (bitmap.width - dimension) / 2, (bitmap.height - dimension) / 2, dimension, dimension, null, false)
        val size = resources.getDimension(R.dimen.grv_chat_avatar_size).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, size, size, false)
        return RoundedBitmapDrawableFactory.create(resources, scaledBitmap).apply { isCircular = true }
    }

    private fun getBottomButtonsHeight(): Float {
        // The navigation bar height is added only in full fragment mode.
        return if (parentFragment.isFullFragmentMode()) requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat() + requireContext().getNavigationBarHeight()
        else requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat()
    }

    private fun getChatBottomMargin(): Int {
        if(parentFragment.isFullFragmentMode()) {
            val navigationBarHeight = requireContext().getNavigationBarHeight()
            // With the keyboard open, its height plus a normal margin replaces the buttons height
            // and padding. The navigation bar is added in both cases.
            val buttonsLayoutHeight = if(isKeyboardVisible())
                getKeyboardHeight() +
                        resources.getDimension(
                            R.dimen.grv_normal_margin
                        ).toInt()
            else
                requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height +
                        requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).paddingBottom

            return navigationBarHeight + buttonsLayoutHeight
        }
        return requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height +
                requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).paddingBottom
    }

    private fun getKeyboardHeight(): Int {
        var result = 0
        val frameView = view
        if (frameView != null) {
            val rect = Rect()
            frameView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = frameView.height
            // Hidden part of the view below the visible frame, minus the navigation bar. For
            // example, view 1920, rect.bottom 1100 and bar 96 give 724. Without a view the result
            // is 0.
            result = screenHeight - rect.bottom

            result -= requireContext().getNavigationBarHeight()
    }
        return result
    }

    private fun getStripeLandscapePadding(): Int {
        if (parentFragment.isFullFragmentMode()) {
            with(requireActivity(). windowManager){
                val rotation = when  {
                    this?.defaultDisplay == null -> 0
                    else -> defaultDisplay!!.rotation
                }
                // Only ROTATION_90 adds the navigation bar width. A missing display counts as
                // rotation 0.
                return when (rotation) {
                    Surface.ROTATION_90 -> requireContext().getNavigationBarSize().x
                    else -> 0
                }
            }
        }
        return  0
    }

    private fun getReconnectionText(isOurReconnection: Boolean): String {
        // The local text is used unless this is a multiparty call, our connection is fine and the
        // reconnection is someone else's.
        return getString(if (isOurReconnection || !isOurConnectionOK || !isMultiparty()) R.string.grv_local_reconnecting else R.string.grv_remote_connection_issues)
    }

    private fun getMaximizedRenderer(): FitRatioVideoRenderer {
        // Requires a maximized layout, or this throws.
        return maximizedLayout!!.renderer
    }

        private fun getRecordingIndicatorText(): String {
        // Two or more recorders give "both". Otherwise our own channel or the ACTIVE state gives
        // "me". Anything else, including an empty list, gives "other".
        return if (recordingIds.size >= 2) {
            getString(R.string.grv_rec_by_both)
        } else {
            if (recordingIds.contains(ownChannel) || recordingButtonState == Recording.ACTIVE) {
                getString(R.string.grv_rec_by_me)
            } else {
                getString(R.string.grv_rec_by_other)
            }
        }
    }

    private fun getRecordingDescriptionX(): Float {
        // With the drag layout at TOP_LEFT, the description sits to the left of the right-aligned
        // indicator. Otherwise it sits to the right of the indicator at the left margin.
        return if (DragLayout.getPosition() == DragLayout.Position.TOP_LEFT) {
            getNewX(requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)) -
                    requireView().findViewById<TextView>(R.id.call_recording_indicator_description).width -
                    requireContext().getSmallMargin()
        } else {
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).width.toFloat() +
                    requireContext().getActivityMargin() + requireContext().getSmallMargin()
        }.toFloat()


    }

    private fun getDarkAvatarColor(): Int {
        return ContextCompat.getColor(requireContext(), R.color.grv_transparent_black)
    }

    private fun checkDragLayoutMuteState() {
        var isUpdated = false
        // In a multiparty call with "sender" muted, the icon is shown for any non-empty map.
        // Otherwise the icon follows the mute state of the channel whose layout is dragLayout.
        // With an empty map, or no match, the icon is hidden.
        participantLayouts.forEach { (channel, layout) ->
            if (isMultiparty() && muteStates["sender"] == true) {
                dragLayout.toggleMutedIconVisibility(true)
                isUpdated = true
            }
            if (layout == dragLayout && !isUpdated) {
                dragLayout.toggleMutedIconVisibility(muteStates[channel] == true)
                isUpdated = true
            }
        }
        if (!isUpdated) {
            dragLayout.toggleMutedIconVisibility(false)
        }
    }

    enum class MultipartyCountdown {
        HIDDEN, SHOWN, TICKING
    }

}
