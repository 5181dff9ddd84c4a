/*
 * Runs the in-call screen: it maps each channel id to the layout currently showing that channel's
 * video and moves streams, through parentFragment.peerController, between one large layout, a
 * small draggable self preview and, in multiparty calls, a stripe of small layouts. Its internal
 * methods take signalling, media and recording events, mostly as channel ids or WebSocketMessage
 * values, and update these maps and the views. The maps and recording flags live in the companion
 * object, shared by every instance until initVariables resets them. initFragment must run once the
 * view exists and the fragment is visible, since most methods rely on dragLayout, maximizedLayout
 * and chatView.
 */
package com.galrinex.sdk.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrinex.sdk.Galrinex
import com.galrinex.sdk.R
import com.galrinex.sdk.dialogs.OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE
import com.galrinex.sdk.dialogs.OutdatedProtocolVersionDialog
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beOpaqueIf
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeInIf
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getBiggerMargin
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.getControlbarHeight
import com.galrinex.sdk.extensions.getCutoutHeight
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getLargerScreens
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarHeight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getNormalMargin
import com.galrinex.sdk.extensions.getOrientationInt
import com.galrinex.sdk.extensions.getPortrait
import com.galrinex.sdk.extensions.getRealScreenSize
import com.galrinex.sdk.extensions.getSmallMargin
import com.galrinex.sdk.extensions.getSmallerScreens
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.getSwWidth
import com.galrinex.sdk.extensions.getTinyMargin
import com.galrinex.sdk.extensions.getUsableScreenSize
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isGone
import com.galrinex.sdk.extensions.isLTRLayout
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDs
import com.galrinex.sdk.extensions.navigationBarBottom
import com.galrinex.sdk.extensions.navigationBarHeight
import com.galrinex.sdk.extensions.navigationBarRight
import com.galrinex.sdk.extensions.navigationBarSize
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.realScreenSize
import com.galrinex.sdk.extensions.smallMargin
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.model.FOCUSING
import com.galrinex.sdk.model.accountUrl
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.defaultBackroundUrl
import com.galrinex.sdk.model.response.ErrorResponse
import com.galrinex.sdk.model.response.GetStatusResult
import com.galrinex.sdk.model.response.UnavailabilityMessagingTokenResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.model.TILED
import com.galrinex.sdk.model.userUrl
import com.galrinex.sdk.ui.BasicCodeWaitingView
import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DirectCodeWaitingView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.ui.LeaveAMessageView
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.UIUtils
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import com.galrinex.sdk.utils.setHtmlText
import com.google.gson.Gson
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import rx.Observable

private const val DEBUG = false

/** Fragment used for the video communication. */
class CallFragment : Fragment() {
    /**
     * Set in onCreateView from getParentFragment(); the cast throws if the parent is anything but
     * a CallContainerFragment, and reading it before onCreateView throws because it is lateinit.
     */
    private lateinit var parentFragment: CallContainerFragment
    /**
     * Application context saved in onAttach; goToPlaystore reads its package name to build the
     * store intent.
     */
    private lateinit var mAppContext: Context

    /**
     * toggleRoomLock flips this before sending the change, and onRoomLockChanged overwrites it
     * with the state the server reports.
     */
    internal var isRoomLocked = false

    /**
     * Small draggable self preview, inflated once from its stub in initDragLayout; code that may
     * run before that checks ::dragLayout.isInitialized first, the rest assumes it exists.
     */
    private lateinit var dragLayout: DragLayout

    /**
     * The one large layout, built in initFragment; it is never replaced, only re-keyed in
     * participantLayouts to whichever channel is maximized, and most readers use !! so they need
     * initFragment to have run.
     */
    private var maximizedLayout: StaticLayout? = null
    /**
     * Width taken by the sidebar chat on tablets in landscape, 0 while it is closed;
     * getRightSideWidth and getStripeRightSide add it in so corner items and the stripe stay left
     * of the chat, and updateSidebarChatWidth keeps dragLayout's copy equal.
     */
    private var sidebarChatWidth = 0
    /**
     * Null until first assigned; false while the local camera is off or the preview is hidden for
     * a multiparty swap, and refreshDragLayoutPosition sets it back to true one main-loop post
     * later when it was false.
     */
    private var isSelfieVisible: Boolean? = null

    /**
     * Shown in the control bar by updateCodeText; callJoined, waitingReceived and connectedToRoom
     * (when the parameters carry a code) replace it.
     */
    private var callCode: String = ""
    /**
     * Our own channel id from the get-status reply; recordingIds are compared with it to tell
     * whether we or the other side are recording.
     */
    private var ownChannel: String = ""
    /**
     * Stays 50 until handleGetStatusCallback stores the server's value; here it is only read back
     * through getReconnectionTimeout.
     */
    private var reconnectionTimeout: Int = 50

    // channel of the currently stretched peer
    private var maximizedChannel: String = ""
    // List of open channels
    private var participantChannels: ArrayList<String> = arrayListOf()
    // List of channels which are sharing their screens
    private var screenSharingChannels: ArrayList<String> = arrayListOf()
    /**
     * Channel id to muted flag, with "sender" for our own microphone, which initVariables sets to
     * false; muted icons are only shown while the call is multiparty.
     */
    private var muteStates: HashMap<String, Boolean> = HashMap()
    /**
     * Channels with a media problem in progress: remoteProblemStarted adds, remoteProblemStopped
     * removes, and the reconnection warning is hidden only when the set is empty again.
     */
    private var disconnectedIds: HashSet<String> = HashSet()

    /**
     * HIDDEN becomes SHOWN when onCallTimeoutChanged gets a time, SHOWN becomes TICKING at the
     * next updateDuration, which starts the per-second countdown, and a null time sets HIDDEN
     * again, which also ends that countdown.
     */
    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN
    /**
     * Seconds left on the countdown, set from the server time divided by 1000 and decreased by one
     * per tick.
     */
    private var multipartyCountdownSeconds = 0

    /**
     * Our own socket state, set by connectionStatusChangedAction; while false, layouts get the
     * dark color and the reconnection text always uses the local wording.
     */
    private var isOurConnectionOK = true
    /**
     * Measured width of the root view, read in a post by updateTimerVisibility;
     * checkCallDurationVisibility hides the duration below 1000 px.
     */
    private var containerWidth = 0
    /**
     * Set only by fullscreenToggled; getTopY, getStripeY, getRightSideWidth, getStripeRightSide
     * and setupPaddings all branch on it.
     */
    private var fullscreen = false

    /**
     * While true, onTalking and onResume move the talking channel to the big layout; a tap on
     * another stripe layout turns it off and a tap on the already maximized one flips it, and
     * updateActiveFrameForVideoMaximizedMarker shows the marker at 0.5 alpha while on and 1 while
     * off.
     */
    private var autoSwitchTalkingIsEnabled = true
    /**
     * Root view from onCreateView; setMenuVisibility only builds or releases the UI once this is
     * non-null, and updateTimerVisibility measures it.
     */
    private var holder: View? = null

    /**
     * Either the sidebar chat (landscape, smallest width at least 600) or the transparent overlay
     * chat, chosen in handleOrientation; other code tells the two modes apart by comparing this
     * with those views.
     */
    private lateinit var chatView: ChatView
    /**
     * Set by disableChat; while true grabAvatar takes no snapshots for chat avatars.
     */
    private var isChatDisabled: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logDs("CallFragment onActivityCreated")

    }

    /**
     * Re-applies automatic focus on resume: any talking channel is maximized, otherwise the
     * maximized channel's stream is attached to the big renderer again.
     */
    override fun onResume() {
        super.onResume()
        logDs("CallFragment onResume")
        if (autoSwitchTalkingIsEnabled)
        {
            val isAnyoneTalking = checkIfAnyoneIsTalking()
            if (!isAnyoneTalking) {
                handleMaximizedLayouts()
            }
        }

    }

    /**
     * Calls maximizeStaticLayout for every layout that reports talking, so with two talkers the
     * one met last in the HashMap's unspecified order ends up maximized; returns whether anyone
     * was talking.
     */
    private fun checkIfAnyoneIsTalking(): Boolean
    {
        var isAnyoneTalking = false
        participantLayouts.forEach {
            val (_, layout) = it
            if (layout.getIfIsTalking())
            {
                isAnyoneTalking = true
                maximizeStaticLayout(getLayoutChannel(layout))
            }
        }
        return isAnyoneTalking
    }

    // With nobody talking, the maximized channel's stream is put on the big renderer again.
    private fun handleMaximizedLayouts() {
        // Needs a built maximizedLayout and a known channel because getMaximizedRenderer uses !!;
        // nothing happens while our own channel is maximized.
        if (maximizedLayout != null && maximizedChannel.isNotEmpty() && !isSenderMaximized())
            parentFragment.peerController.updateStreamRenderer(maximizedChannel, getMaximizedRenderer(), true)
    }

    /**
     * Once the first renegotiation ends this stays true, and later onRenegotiationStarted calls no
     * longer disable the video buttons; nothing here sets it back to false.
     */
    private var renegotiationEnded = false

    /**
     * True when onViewCreated got saved state; the next setMenuVisibility then counts the fragment
     * as visible, skips building or releasing, and clears it.
     */
    private var isAfterRotate = false
    /**
     * Created from one of two ViewStubs by getWaitingView; a stub can be inflated only once
     * because inflating replaces it in the view tree, which is why waitReceived builds it only
     * while this is still null.
     */
    private var waitingView: WaitingView? = null
    /**
     * Set the first time remoteMediaStreamChanged sees a multiparty call and moves the first
     * remote channel onto the stripe, so that move happens once per fragment.
     */
    private var wasInitialAddedOnStripe = false

    /**
     * Last call duration in seconds from updateDuration; while it is at most 1,
     * remoteMediaStreamChanged delays the big layout's recolor by 500 ms.
     */
    private var timer: Int = 0

    /**
     * Every message sent or received, kept here so handleOrientation can give the whole history to
     * whichever chat view is current.
     */
    private var chatMessages: ArrayList<ChatMessage> = ArrayList()
    /**
     * Channel id to chat avatar; once a channel has an image avatar, grabAvatar stops taking new
     * snapshots for it.
     */
    internal var participantAvatars = HashMap<String, ChatAvatar>()
    // avatar color per participant
    internal var participantColors = HashMap<String, Int>()

    /**
     * ENABLED becomes IN_PROGRESS on a click, and the server callbacks move it on to ACTIVE,
     * ENABLED, DISABLED or OVER_QUOTA; recordingClicked ignores clicks while IN_PROGRESS.
     */
    private var recordingButtonState = Recording.ENABLED
    /**
     * Channels currently recording as last reported by the server; growth in its size, for example
     * from 1 to 2, makes updateRecordingIds add the indicator.
     */
    private var recordingIds: Array<String> = arrayOf()
    /**
     * Updated by setMenuVisibility; while false, handleOrientation, goToChat's layout listener and
     * onPause skip their view work.
     */
    private var isFragmentVisible = false
    /**
     * The layout listener goToChat adds to the chat list; it is stored when it first runs, and
     * returnFromChat removes whatever is stored.
     */
    private var chatLayoutListener: OnGlobalLayoutListener? = null
    /**
     * Our position in the outgoing queue; waitReceived reports the socket as connected only while
     * it is 0.
     */
    private var queuingNumber = 0
    /**
     * Branding user parsed on a worker thread by loadCalleeBranding; setupLeaveAMessage reads its
     * leave-message intro.
     */
    private var callee: DirectUser? = null
    /**
     * Last non-empty background URL given to setupCalleeBackground, re-applied after each
     * orientation change.
     */
    private var calleeBackgroundUrl: String = ""

    /**
     * State here is static, so it is shared by every CallFragment and outlives each instance until
     * initVariables resets it. participantLayouts keys are channel ids, "sender" for our own
     * stream, and "" for the big layout before the first remote channel is known; a value is
     * whatever layout renders that channel now, so one layout can move between keys while
     * stripeLayouts keeps each channel's own small layout.
     */
    companion object
    {

        /**
         * Participant layouts have different channel IDs so this map
         * contains the actual layout and the channel
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        // channel id to stripe layout
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

        // Becomes true when recording starts or a channel joins after the call is established;
        // from then isMultipartyOrRecording is true and streams are handled per channel even with
        // only two parties.
        private var areChannelsSplit = false

        // True while anyone records; maximizeStaticLayout then sends focus messages and
        // toggleDisableVideo leaves the sender layout alone.
        private var isRecording = false

        // Bundle key under which onSaveInstanceState stores whether chat was open.
        private const val CHAT_LAYOUT_VISIBILITY = "com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY"
        // Milliseconds the recording description stays shown after a tap on the indicator.
        private const val RECORDING_INDICATOR_FADEOUT_DELAY = 3000L
        // Milliseconds grabAvatar waits before snapshotting a renderer.
        private const val AVATAR_GRAB_DELAY = 2000L

        // Reset to "sender" by initVariables.
        internal var receiverPeerConnectionChannel = "sender"

        // Counts entries in participantLayouts, including "sender" and the "" placeholder: our
        // stream plus one remote gives 2 and is not multiparty, a third entry makes it so.
        fun isMultiparty() = participantLayouts.size > 2

        // Also true once channels are split, so a two-party call that has recorded stays on
        // per-channel handling.
        fun isMultipartyOrRecording() = participantLayouts.size > 2 || areChannelsSplit

        // In a plain two-party call getReceiverPeerConnectionChannel("a") returns "sender"; once
        // the call is multiparty or split it returns "a".
        fun getReceiverPeerConnectionChannel(channel: String = "sender") =
            if (isMultipartyOrRecording()) channel else "sender"
    }

    /**
     * Set after the first setBottomChatMargin; until then goToChat leaves the overlay chat hidden
     * and lets its layout listener show it with the right margin.
     */
    private var wasChatBottomMarginSet = false


    /**
     * States of the record button; DISABLED and OVER_QUOTA dim it through
     * isRecordingButtonDisabled and beOpaqueIf.
     */
    enum class Recording {
        DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA
    }


    /**
     * With the preview in the top-left corner the countdown goes to the right edge via getNewX;
     * otherwise it sits at the activity margin on the left.
     */
    private fun getMultipartyCountdownX(): Float {
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            getNewX(requireView().findViewById(R.id.multiparty_countdown))
        } else {
            requireContext().getActivityMargin().toFloat()
        }
    }

    /**
     * Inflates a new small StaticLayout into the stripe and files it under channel in both maps;
     * its renderer is initialized without the local flag, a tap maximizes the channel, and its
     * progress dots run until video arrives.
     */
    private fun addLayoutToStripe(channel: String) {
        logCs("CallFragment adding layout to stripe, channel $channel")

        activity?.let {
            val inflater = it.layoutInflater

            // attachToRoot is false so the addView call below attaches it exactly once.
            val layout = inflater.inflate(R.layout.grv_static_renderer_layout, requireView().findViewById<LinearLayout>(R.id.call_multiparty_stripe), false) as StaticLayout
            layout.setIsOnStripe()
            val stripeHolder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
            val stripe = stripeHolder.findViewById<LinearLayout>(R.id.call_multiparty_stripe)
            stripe.addView(layout)
            // One-shot listener: it runs after the stripe is laid out with the new child, so
            // getStripeX() and getStripeY() read measured sizes, and then it removes itself.
            stripe.viewTreeObserver.addOnGlobalLayoutListener(
                object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Shown only once ICE is connected and the overlay chat is closed, since
                        // it would otherwise cover the chat.
                        if (!isTransparentChatVisible() && CallContainerFragment.iceConnected) {
                            stripeHolder.beVisible()
                        }
                        // Slides the holder sideways to getStripeX while Y is set at once, both
                        // read from sizes measured in this layout pass.
                        stripeHolder
                            .animate()
                            .setDuration(1)
                            .x(getStripeX())
                            .setDuration(300)
                        stripeHolder.y = getStripeY()
                        (stripeHolder.findViewById(
                            R.id.call_multiparty_stripe
                        ) as LinearLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)

                    }

                })
            logCs("CallFragment filling participantLayout $channel with $layout")
            // The new layout goes in both maps: the participantLayouts entry is swapped for
            // maximizedLayout when this channel is maximized, while stripeLayouts keeps this small
            // one.
            participantLayouts[channel] = layout
            stripeLayouts[channel] = layout
            layout.initialize(
                it,
                parentFragment,
                parentFragment.rootEglBase?.eglBaseContext,
                false
            )

            // Passing true marks a manual choice, which turns automatic talker focus off, or
            // toggles it when the channel is already maximized.
            layout.setOnClickListener {
                maximizeStaticLayout(channel, true)
            }
            // Muted icons are shown only in multiparty calls.
            layout.toggleMutedIconVisibility(isMultiparty() && muteStates[channel] == true)

            // The participant color only when the layout has a connection, else the dark color;
            // participantColors must already hold this channel.
            val color = if (layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).hasConnection) {
                (participantColors[channel]!!)
            } else {
                getDarkAvatarColor()
            }
            layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)

            // Alpha 0 on the drawable hides that color for now; connectionStatusChangedAction and
            // remoteProblemStopped later put a fresh ColorDrawable in its place.
            layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).background.alpha = 0

            layout.findViewById<ProgressDots>(R.id.static_video_progress_dots).startProgress()
        }
    }

    /**
     * Shows the duration only when the root is at least 1000 px wide, ICE is connected and the
     * device is not a small screen in portrait; a 900 px container hides it regardless of the
     * rest.
     */
    private fun checkCallDurationVisibility() {
        val isVeryNarrow = containerWidth < 1000
        val callDuration = requireView().findViewById<TextView>(R.id.controlbar_call_duration)
        callDuration?.beGoneIf(
            !(!isVeryNarrow && CallContainerFragment.iceConnected && !(requireContext().getSmallerScreens() &&
                    requireContext().getPortrait()))
        )

    }

    /**
     * Returns the first key whose layout equals the given one, or "" when none does; for the
     * preview this is "sender" or, after a two-party swap, the remote channel.
     */
    private fun getLayoutChannel(layout: CallLayout): String {
        participantLayouts.forEach {
            val (channel, channelLayout) = it
            if (channelLayout == layout) {
                return channel
            }
        }

        return ""
    }

    /**
     * Moves the big layout from the "" placeholder key to the first real remote channel; keys are
     * copied to a list so the map can change during the loop, and with no "" key nothing happens.
     */
    private fun fillReceiverChannel(peerConnectionChannel: String) {
        participantLayouts.keys.toList().forEach {
            if (it.isEmpty()) {
                logCs("CallFragment filling receiver participant channel $peerConnectionChannel")
                val removedValue = participantLayouts.remove("")
                participantLayouts[peerConnectionChannel] = removedValue!!
            }
        }
    }

    /**
     * Called when the "add_user" link in the incoming queue text is tapped.
     */
    private fun addQueuedFirstUserToCall() {
        parentFragment.addQueuedFirstUserToCall()
    }

    /**
     * Sidebar width, minus the navigation bar width in fullscreen landscape on screens that are
     * not large: a 400 px sidebar with a 126 px bar gives 274; everywhere else it is just the
     * sidebar width.
     */
    private fun getRightSideWidth(): Int {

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
     * X that puts a view flush with the right side: screen width minus that side's width, the view
     * width and the activity margin; 1080 - 0 - 100 - 48 gives 932.
     */
    private fun getNewX(view: View): Float = requireContext().getMetrics().widthPixels.toFloat() - getRightSideWidth() - view.width -
            requireContext().getActivityMargin()

    /**
     * Crops the centered square of the shorter side, scales it to the chat avatar size and makes
     * it circular; a 640x480 frame is cropped from x 80 to a 480x480 square.
     */
    private fun getRoundedAvatar(bitmap: Bitmap): Drawable {
        val dimension = min(bitmap.width, bitmap.height)
        val resizedBitmap = Bitmap.createBitmap(bitmap, (bitmap.width - dimension) / 2, (bitmap.height - dimension) / 2, dimension, dimension, null, false)
        val size = resources.getDimension(R.dimen.grv_chat_avatar_size).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, size, size, false)
        return RoundedBitmapDrawableFactory.create(resources, scaledBitmap).apply { isCircular = true }
    }

    /**
     * Height of the bottom button bar, plus the navigation bar height in full fragment mode.
     */
    private fun getBottomButtonsHeight(): Float {
        return if (parentFragment.isFullFragmentMode()) requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat() + requireContext().getNavigationBarHeight()
        else requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat()
    }

    /**
     * In full fragment mode the navigation bar height plus either the keyboard height and a normal
     * margin or the button bar's height and bottom padding; outside that mode only the button
     * bar's height and bottom padding.
     */
    private fun getChatBottomMargin(): Int {
        if(parentFragment.isFullFragmentMode()) {
            val navigationBarHeight = requireContext().getNavigationBarHeight()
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

    /**
     * Root view height minus the bottom of the visible window frame, minus the navigation bar:
     * root 2000, visible bottom 1200 and bar 100 give 700. Without a keyboard the result may be 0
     * or negative, which isKeyboardVisible treats as hidden.
     */
    private fun getKeyboardHeight(): Int {
        var result = 0
        val frameView = view
        if (frameView != null) {
            val rect = Rect()
            frameView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = frameView.height
            result = screenHeight - rect.bottom

            result -= requireContext().getNavigationBarHeight()
    }
        return result
    }

    /**
     * Navigation bar width when, in full fragment mode, the display is rotated by 90 degrees; 0
     * otherwise, including when the window manager or display is null.
     */
    private fun getStripeLandscapePadding(): Int {
        if (parentFragment.isFullFragmentMode()) {
            with(requireActivity(). windowManager){
                val rotation = when  {
                    this?.defaultDisplay == null -> 0
                    else -> defaultDisplay!!.rotation
                }
                return when (rotation) {
                    Surface.ROTATION_90 -> requireContext().getNavigationBarSize().x
                    else -> 0
                }
            }
        }
        return  0
    }

    /**
     * Local wording when our own link is at fault, our connection is down or the call is
     * two-party; the remote wording only for another party's problem in a multiparty call.
     */
    private fun getReconnectionText(isOurReconnection: Boolean): String {
        return getString(if (isOurReconnection || !isOurConnectionOK || !isMultiparty()) R.string.grv_local_reconnecting else R.string.grv_remote_connection_issues)
    }

    /**
     * Throws until initFragment has built the big layout.
     */
    private fun getMaximizedRenderer(): FitRatioVideoRenderer {
        return maximizedLayout!!.renderer
    }

        /**
         * Two or more recorders give the both-sides text; otherwise our channel in the list or an
         * ACTIVE button gives the me text, and anything else the other-side text.
         */
        private fun getRecordingIndicatorText(): String {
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

    /**
     * Places the description beside the indicator, left of it when the preview is top-left and the
     * indicator therefore on the right, otherwise right of it, with a small margin between.
     */
    private fun getRecordingDescriptionX(): Float {
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            getNewX(requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)) -
                    requireView().findViewById<TextView>(R.id.call_recording_indicator_description).width -
                    requireContext().getSmallMargin()
        } else {
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).width.toFloat() +
                    requireContext().getActivityMargin() + requireContext().getSmallMargin()
        }.toFloat()


    }

    /**
     * Shared dark fill for layouts that have video or have lost their connection.
     */
    private fun getDarkAvatarColor(): Int {
        return ContextCompat.getColor(requireContext(), R.color.grv_transparent_black)
    }

    /**
     * In multiparty with our microphone muted the preview shows the muted icon; otherwise it
     * mirrors the mute state of whichever channel currently maps to dragLayout, and with no match
     * the icon is hidden.
     */
    private fun checkDragLayoutMuteState() {
        var isUpdated = false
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

    /**
     * Normal margin plus sidebar width, plus landscape padding only on non-large screens in
     * landscape, full fragment mode and not fullscreen, and then only below Android Q or when the
     * navigation bar width is neither 0 nor the full screen width; 32 + 0 + 126 gives 158.
     */
    private fun getStripeRightSide(): Int {
        var landscapePadding = 0
        val normalMargin = requireContext().getNormalMargin().toInt()
        if (requireContext().getLandscape() && !(context as Activity).getLargerScreens() &&
            parentFragment.isFullFragmentMode() && !fullscreen) {
            landscapePadding = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                (requireContext().getNavigationBarSize().x != 0 && requireContext().getNavigationBarSize().x != UIUtils.getScreenWidth(requireContext()))) {
                getStripeLandscapePadding()
            } else {
                0
            }
        }
        return normalMargin + landscapePadding + sidebarChatWidth
    }

    // Top offset depends on fullscreen mode and whether the transparent chat is shown
    private fun getTopY(): Float {
        // The else branch adds the status bar to either a normal margin or the control bar height:
        // status 72 and control bar 150 give 222, while fullscreen gives only the activity margin.
        return if (fullscreen) requireContext().getActivityMargin() else requireContext().getStatusBarHeight() +
                if (isTransparentChatVisible()) requireContext().getNormalMargin() else requireContext().getControlbarHeight()
    }

    /**
     * Direct-code calls inflate the direct waiting stub, others the basic one with the parent
     * injected; both get the parent through setFragment, and since each stub inflates only once
     * this can run once per view.
     */
    private fun getWaitingView(): WaitingView
        {
            val directWaiting = requireView().findViewById<ViewStub>(R.id.direct_waiting)
            val freeCodeWaiting = requireView().findViewById<ViewStub>(R.id.basic_waiting)
            val view = if (parentFragment.isDirectCode) directWaiting.inflate() else {
                (freeCodeWaiting.inflate() as BasicCodeWaitingView)
                    .also { it.setParentFragment(parentFragment) }
            }
            return (view as WaitingView).also { it.setFragment(parentFragment) }
        }

    /**
     * Opens chat in one of two modes: on a tablet in landscape the sidebar takes a third of the
     * width and both renderers switch to force fit; otherwise the stripe is pushed off screen, the
     * control bar fades and the overlay chat is used. Both mark the chat button active, clear the
     * unread pulse and register a layout listener that keeps margins and widths right as the
     * keyboard opens and closes, until returnFromChat removes it.
     */
    private fun goToChat() {
        logCs("CallFragment goToChat")
        parentFragment.checkProximitySensor()
        if (isTabletLandscape()){
            // A 2400 px wide screen gives an 800 px sidebar.
            requireView().findViewById<View?>(R.id.chat_sidebar)?.layoutParams?.width = requireContext().getMetrics().widthPixels / 3
            updateSidebarChatWidth(requireContext().getMetrics().widthPixels / 3)
            getDragRenderer().toggleForceFit(true)
            getMaximizedRenderer().toggleForceFit(true)
            getMaximizedRenderer().requestLayout()
        }
        else {
            toggleMultipartyStripeVisibility(false)
            requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(0f)
            val controlBarGradient = requireView().findViewById<ImageView>(R.id.controlbar_gradient)
            controlBarGradient.fadeOut()
            if (wasChatBottomMarginSet) {
                chatView.beVisible()
            }
        }
        parentFragment.shouldHideUINext(isTabletLandscape())
        recheckCornerItems()
        val imageView = requireView().findViewById<ImageView>(R.id.button_chat)
        imageView.setImageResource(R.drawable.grv_ic_chat_active)
        val chatPulseIcon = requireView().findViewById<ImageView>(R.id.button_chat_pulse)
        chatPulseIcon.clearAnimation()
        chatPulseIcon.beInvisible()
        imageView.isActivated = true
        // Now taps on the inner frame reach its listener from initButtons, which hides the
        // keyboard.
        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = true
        if (::dragLayout.isInitialized) {
            dragLayout.recalculatePosition()
        }
        requireView().findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    chatLayoutListener = this
                    // Ignores layout passes while the fragment is not visible.
                    if (!isFragmentVisible) return
                    val keyboardVisible = this@CallFragment.isKeyboardVisible()
                    // Overlay chat: the bottom actions hide while the keyboard is up.
                    if (chatView == requireView().findViewById<View>(R.id.chat_transparent)) {
                        requireView().findViewById<View>(R.id.call_actions).beGoneIf(keyboardVisible)
                        parentFragment.checkProximitySensor()
                    } else {
                        // Sidebar chat: the inner frame takes taps only while the keyboard is up,
                        // the big layout shrinks by the chat's width, and the stripe slides to
                        // stay left of the chat.
                        if (requireView().findViewById<View>(R.id.call_inner_frame) == null) return
                        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable =
                            keyboardVisible
                        maximizedLayout!!.layoutParams.width =
                            context!!.getUsableScreenSize().x - chatView.width
                        getMaximizedRenderer().recheckScaleType()
                        updateSidebarChatWidth(chatView.width)
                        val stripe = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                        if (stripe.isVisible()) {
                            requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                                .animate().x(getStripeX())
                        }
                    }
                    // Runs on every layout pass; setBottomChatMargin requests a new layout only
                    // when the margin really changed, so this listener does not keep triggering
                    // itself.
                    setBottomChatMargin()
                    chatView.beVisible()
                }
            }
        )
    }

    /**
     * Opens the store page for this app's package through a market: intent.
     */
    private fun goToPlaystore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppContext.packageName)))
    }

    /**
     * Skipped when chat is disabled or the channel already has an image avatar; otherwise a
     * snapshot is taken 2000 ms later, only if the parent still lives and the channel still has a
     * layout.
     */
    private fun grabAvatar(channelId: String) {
        logCs("CallFragment grab avatar of channel $channelId")
        if (!isChatDisabled) {
            if (participantAvatars.containsKey(channelId)) {
                val chatAvatar = participantAvatars[channelId]
                if (chatAvatar!!.isImage) {
                    return
                }
            }
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            Handler().postDelayed({
                if (!parentFragment.isDestroyed && participantLayouts.containsKey(channelId)) {
                    takeRendererSnapshot(channelId)
                }
            }, AVATAR_GRAB_DELAY)
        }
    }

    /**
     * Only the layout under "sender" mirrors, and only with the front camera; in multiparty the
     * drag renderer follows the camera as well.
     */
    private fun handleMirrors() {
        participantLayouts.forEach {
            val channel = it.key
            it.value.renderer.setMirror(if (channel == "sender") parentFragment.peerController.isFrontCamera else false)
        }
        if (isMultiparty()) {
            dragLayout.renderer.setMirror(parentFragment.peerController.isFrontCamera)
        }
    }

    /**
     * Re-selects chatView for the new orientation, closes chat and reopens it in the new view when
     * it was open on a screen whose smallest width is at least 600, gives it the message history,
     * then refreshes paddings, scale types, the preview position and corner items, and 100 ms
     * later re-applies fullscreen. initFragment passes true, which skips reopening chat, the
     * corner recheck and the preview refresh.
     */
    private fun handleOrientation(fullscreenInvocation: Boolean) {
        logCs("CallFragment orientation set to ${if (requireContext().getPortrait()) "portrait" else "landscape"}")
        if (requireContext().getSwWidth() >= 600 && requireView().findViewById<View>(R.id.chat_sidebar) != null) {
            val sendButton = requireView().findViewById<View?>(R.id.chat_sidebar)?.findViewById<Button?>(R.id.chat_screen_send_btn)
            sendButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grv_galrinex_green))
            // Read before chatView is replaced, so it reflects the chat the user had open.
            val isChatVisibleOnTablet = !fullscreenInvocation && isFragmentVisible && chatView.isVisible()
            chatView = if (requireContext().getLandscape()) {
                requireView().findViewById(R.id.chat_sidebar)
            } else {
                requireView().findViewById(R.id.chat_transparent)
            }
            // Closes both chats and gives the big layout full width before chat is reopened in the
            // new view when needed.
            if (isFragmentVisible) {
                (requireView().findViewById<View>(R.id.chat_sidebar) as ChatView).isTransparent = false
                requireView().findViewById<View?>(R.id.chat_sidebar)?.beGone()
                returnFromChat()
                requireView().findViewById<View>(R.id.chat_transparent).beGone()
                maximizedLayout!!.layoutParams.width = requireContext().getUsableScreenSize().x
                if (isChatVisibleOnTablet) {
                    fullscreenToggled(false)
                    goToChat()
                }
                if (!fullscreenInvocation) recheckCornerItems()
            }
        } else {
            chatView = requireView().findViewById(R.id.chat_transparent)
        }
        // Set on each pass since chatView may now be a different view.
        chatView.callFragment = this
        chatView.addChatMessages(chatMessages)
        setupPaddings()
        recheckScaleTypes()
        if (!fullscreenInvocation && isFragmentVisible && ::dragLayout.isInitialized) {
            dragLayout.fullscreen = fullscreen
            refreshDragLayoutPosition()
        }
        val recorderIndicator = requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        // One-shot: repositions the indicator after its next layout, then removes itself.
        recorderIndicator.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    moveRecordingOrReportIndicatorX()
                    requireView().findViewById<View?>(R.id.call_recording_indicator)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        )
        if (isFragmentVisible) refreshAppParticipants()
        // Captured now so the delayed action uses the state at the time of the orientation change
        val wasFullscreen = fullscreen
        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).postDelayed({
            fullscreenToggled(wasFullscreen)
        }, 100)
        // Re-applies the stored callee background.
        setupCalleeBackground(calleeBackgroundUrl)
    }

    /**
     * Wires the controls; every call action runs only while actions_layout alpha is exactly 1, so
     * taps while the controls are fading or hidden do nothing.
     */
    private fun initButtons() {
        requireView().findViewById<ImageView>(R.id.button_chat).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleChat()
        }
        
        requireView().findViewById<ImageView>(R.id.button_call_disconnect).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                parentFragment.disconnectIfAppropriate()
            }
        }
        
        requireView().findViewById<ImageView>(R.id.controlbar_speaker).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                parentFragment.peerController.toggleSpeaker()
                parentFragment.resetTimer()
            }
        }
        
        requireView().findViewById<ImageView>(R.id.button_disable_video_call).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleCameraState()
        }

        requireView().findViewById<ImageView>(R.id.button_disable_microphone).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleMute()
        }
        
        requireView().findViewById<ImageView>(R.id.controlbar_switch_camera).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleFrontRearCamera()
        }
        
        // Room lock also requires a pro user.
        requireView().findViewById<ImageView>(R.id.controlbar_lock).setOnClickListener {
            if (parentFragment.isUserPro && requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                toggleRoomLock()
            }
        }
        
        // Starts or stops recording in FOCUSING mode.
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                recordingClicked(FOCUSING)
            }
        }

        // Refreshes and places the description, then fades it in and out again after 3000 ms, or
        // fades it out at once when it is already showing.
        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).setOnClickListener {
            val text = requireView().findViewById<TextView>(R.id.call_recording_indicator_description)

            text.text = getRecordingIndicatorText()
            text.x = getRecordingDescriptionX()

            if (text.alpha == 0f) {
                text.fadeIn()
                text.postDelayed({
                    text.fadeOut()
                }, RECORDING_INDICATOR_FADEOUT_DELAY)
            } else {
                text.fadeOut()
            }
        }

        // Starts unclickable so taps fall through to call_frame, which toggles the controls;
        // goToChat makes it clickable so a tap hides the keyboard.
        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).apply {
            setOnClickListener {
                activity?.hideKeyboard()
            }
            isClickable = false
        }

        requireView().findViewById<FrameLayout>(R.id.call_frame).setOnClickListener {
            parentFragment.toggleCallControlViewVisibility()
        }
        
        // The speaker button only appears when more than one audio output exists.
        requireView().findViewById<ImageView>(R.id.controlbar_speaker).beVisibleIf(parentFragment.peerController.audioOutputsCount() > 1)
    }

    /**
     * Inflates the preview from its stub, which works once, files it as "sender", makes a tap swap
     * the big and small views, and moves corner items whenever the preview changes position unless
     * the parent is destroyed.
     */
    private fun initDragLayout() {
        dragLayout =
            requireView().findViewById<ViewStub>(R.id.drag_layout_stub).inflate() as DragLayout

        markMaximizedDraglayout(false)

        participantChannels.add("sender")
        participantLayouts["sender"] = dragLayout

        logCs("CallFragment filling sender participantLayouts with $dragLayout")

        dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).setOnClickListener {
            // getLayoutChannel gives the channel now on the preview: "sender", or the remote
            // channel after a two-party swap.
            toggleSelfie(getLayoutChannel(dragLayout))
        }

        parentFragment.bind(dragLayout.observePreviewPosition) {
            if (!parentFragment.isDestroyed) {
                moveAllCornerItems()
            }
        }
    }

    /**
     * Maps the start-recording error to a button state, first match wins; not-pro and not-in-call
     * also hide the button, and an error matching none of the flags leaves the state unchanged.
     */
    private fun handleStartRecordingError(error: ErrorResponse) {
        logCs("Received start recording error ${error.code}")
        if (error.isOverQuota) {
            activity?.let { activity -> activity.toast(R.string.grv_rec_quota_reached) }
            this.recordingButtonState = Recording.OVER_QUOTA
        } else if (error.isAlreadyRecording) {
            this.recordingButtonState = Recording.ACTIVE
        } else if (error.isNotPro) {
            this.recordingButtonState = Recording.DISABLED
            requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
        } else if (error.isNotInCall) {
            this.recordingButtonState = Recording.DISABLED
            requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
        } else if (error.isInternalError) {
            this.recordingButtonState = Recording.ENABLED
        }
    }

    /**
     * Builds the UI once the view exists and the fragment is visible: buttons, the preview under
     * "sender", then the big layout under the "" key, so isMultiparty counts 2 before any remote
     * joins. handleOrientation(true) then chooses chatView, which later steps and most other
     * methods need.
     */
    private fun initFragment() {
        requireView().findViewById<BottomControlsView>(R.id.call_actions).setParentFragment(
            parentFragment
        )

        initButtons()

        initDragLayout()

        if (!parentFragment.isFullFragmentMode()) {
            requireView().findViewById<ImageView>(R.id.controlbar_gradient).beInvisible()
        }
        
        // Static layout init (the maximized view)
        maximizedLayout = (activity?.layoutInflater?.inflate(R.layout.grv_static_renderer_layout,
            requireView().findViewById<RelativeLayout>(R.id.call_statics_holder),
            false) as StaticLayout).apply {
            // The big layout starts with its placeholder and loading dots hidden; callConnected
            // shows the placeholder when no video has arrived.
            findViewById<ImageView>(R.id.static_video_placeholder).apply {
                beGone()
                setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.grv_avatar_large))
            }

            val videoLoadingBackground = findViewById<FrameLayout>(R.id.static_video_progress_dots_holder)
            videoLoadingBackground.beGone()

        }

        setDarkMaximizedBackground()

        requireView().findViewById<RelativeLayout>(R.id.call_statics_holder).addView(maximizedLayout)
        maximizedLayout!!.setIsMaximized()
        // Placeholder key until fillReceiverChannel renames it to the first remote channel.
        participantLayouts[""] = maximizedLayout!!


        logCs("CallFragment filling empty participantLayouts with $maximizedLayout")

        parentFragment.fragmentCreated()

        handleOrientation(true)

        updateRecordingIndicatorY()

        refreshAppParticipants()

        // The countdown starts at the same top offset as the other corner items.
        requireView().findViewById<TextView>(R.id.multiparty_countdown).y = getTopY()
        checkKeepScreenOnState()

        requireView().findViewById<TopControlbar>(R.id.top_controlbar).setParentFragment(parentFragment)
    }

    /**
     * Re-initializes the layout under "sender" as local; does nothing when the activity, the EGL
     * context or that entry is missing.
     */
    private fun initSenderLayout() {
        activity?.let { activity ->
            parentFragment.rootEglBase?.eglBaseContext?.let { eglBaseContext ->
                participantLayouts["sender"]?.let {
                    it.initialize(activity, parentFragment, eglBaseContext, true)
                }
            }
        }
    }
    
    /**
     * Resets the shared companion state at creation, since it outlives earlier fragments; the maps
     * are replaced with new ones.
     */
    private fun initVariables() {
        logCs("CallFragment initVariables()")
        muteStates["sender"] = false
        receiverPeerConnectionChannel = "sender"
        participantLayouts = HashMap()
        stripeLayouts = HashMap()
        isRecording = false
        areChannelsSplit = false
    }
    
    /**
     * Tells the external listener, if one is set, whether we record and whether the other side
     * does.
     */
    private fun handleRecordingStateChange() {
        CallContainerFragment.eventsListener?.recordingStateChanged(
            recordingIds.contains(ownChannel), isOtherSideRecording()
        )
    }
    
    /**
     * With ownChannel "b": ["a"] gives true, ["b"] false, ["a","b"] true, and an empty list false.
     */
    private fun isOtherSideRecording(): Boolean {
        return recordingIds.isNotEmpty() && (recordingIds.size >= 2 || !recordingIds.contains(ownChannel))
    }

    // The recording button is disabled when recording is not allowed or the quota has been reached
    private fun isRecordingButtonDisabled(): Boolean {
        return recordingButtonState == Recording.DISABLED || recordingButtonState == Recording.OVER_QUOTA
    }

    private fun isSenderMaximized(): Boolean {
        return maximizedChannel == "sender"
    }

    /**
     * True when chatView is the sidebar; false while chatView is not yet chosen.
     */
    private fun isTabletLandscape(): Boolean {
        return this::chatView.isInitialized && chatView == requireView().findViewById<ChatView>(R.id.chat_sidebar)
    }

    /**
     * Places the preview at once with no animation, shows it and sets isSelfieVisible; the frame
     * background is drawn fully opaque when marking and fully transparent otherwise.
     */
    private fun markMaximizedDraglayout(markDragLayout: Boolean) {
        dragLayout.recalculatePosition(false, 0L)
        isSelfieVisible = true
        dragLayout.beVisible()
        dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).background.alpha = if (markDragLayout) 255 else 0
    }

    /**
     * Moves channel's stream to the big layout and puts the previously maximized channel back in
     * its own layout. Re-selecting the current channel only toggles auto focus when done by hand.
     * Otherwise it sends a focus message while recording, releases the big renderer, hands our
     * stream back to the preview if it was maximized, copies video and connection flags from the
     * stripe layout, and re-applies mirrors, markers and force fit.
     */
    private fun maximizeStaticLayout(channel: String, hasManuallyFocused: Boolean = false) {
        "CallFragment maximize static layout $channel".logCs()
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
            // For example a two-party call with the remote channel maximized has no stripe
            // layouts, so it stops here, as it does while maximizedChannel is still "".
            return
        }

        //only show warnings if we have connection
        if (isOurConnectionOK) {
            val warningHolder = requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)
            // The warning shows only when the newly maximized channel is disconnected.
            warningHolder.fadeInIf(disconnectedIds.contains(channel))
        }

        val oldMaximizedChannel = maximizedChannel
        releaseMaximizedRenderer()

        //if old video layout was selfie, store info about having video and internet connection
        val oldHasVideo = participantLayouts["sender"]?.hasVideo
        // Read before the "sender" entry is reset to dragLayout below; when the sender was
        // maximized that entry is maximizedLayout, whose flags describe our video.
        val oldHasConnection = participantLayouts["sender"]?.hasConnection

        //the sender's stream belongs to the drag layout again
        participantLayouts["sender"] = dragLayout

        // The channel's stream now renders on the big renderer.
        parentFragment.peerController
            .updateStreamRenderer(channel, getMaximizedRenderer(), true)

        // The old maximized channel was our own: the preview gets back the saved flags and our
        // stream.
        if (oldMaximizedChannel == "sender") {
            dragLayout.hasVideo = oldHasVideo!!
            dragLayout.hasConnection = oldHasConnection!!
            parentFragment.peerController
                .updateStreamRenderer("sender", getDragRenderer(), false)
        }

        maximizedChannel = channel
        maximizedLayout?.also {
            // The big layout now answers for channel, with flags copied from its stripe layout
            // when it has one; it is marked as not holding the local stream.
            participantLayouts[channel] = it

            val targetStripeLayout = stripeLayouts[channel]
            if (targetStripeLayout != null) {
                it.hasVideo = targetStripeLayout.hasVideo
                it.hasConnection = targetStripeLayout.hasConnection
            }

            it.containsLocalStream = false
        }

        updateMaximizedRendererColor()

        // The previously maximized channel gets its own layout back: going from "a" to "b" maps
        // "a" to stripeLayouts["a"] again.
        val isMultiCall = oldMaximizedChannel.isNotEmpty()
        //put the previously maximized channel back into its own layout
        if (isMultiCall)
            participantLayouts[oldMaximizedChannel] = if (oldMaximizedChannel == "sender") dragLayout else stripeLayouts[oldMaximizedChannel]!!

        handleMirrors()

        setActiveMarkFrameInStripeLayout(channel)

        // The preview is shown again when it was visible or when our stream just left the big
        // layout.
        if (isSelfieVisible == true || oldMaximizedChannel == "sender")
            markMaximizedDraglayout(false)

        // Screen-sharing channels are fitted rather than cropped.
        getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(maximizedChannel))
    }

    /**
     * Animates the countdown to its corner position.
     */
    private fun moveMultipartyCountdown() {
        requireView().findViewById<TextView>(R.id.multiparty_countdown)?.animate()
                ?.x(getMultipartyCountdownX())
                ?.y(getTopY())
    }

    /**
     * Places the recording indicator in the top corner opposite the preview and moves its
     * description with it; returns early once detached, since layout callbacks may arrive late.
     */
    private fun moveRecordingOrReportIndicatorX() {
        context ?: return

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

    /**
     * Hides the lock, jumps it to x 0 within 1 ms and shows it again when that ends, so the move
     * is not seen.
     */
    private fun moveRoomLockLeft() {
        with(requireView().findViewById<ImageView>(R.id.controlbar_lock)) {
            beInvisible()
            requireView().findViewById<ImageView>(R.id.controlbar_lock).animate()
                .setDuration(1)
                .x(0f)
                .withEndAction {
                    requireView().findViewById<ImageView>(R.id.controlbar_lock).beVisible()
                }
        }
    }

    /**
     * Reopens chat when it was open before the state was saved; updateChatVisibility toggles, so
     * this relies on chat starting closed.
     */
    private fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState?.getBoolean(CHAT_LAYOUT_VISIBILITY, false) == true)
            updateChatVisibility()
    }

    private fun recheckCornerItems() {
        // lay out the corner items once more after a delay
        Handler().postDelayed({
            // The delayed run may come after the call has ended, hence the check.
            if (!parentFragment.isDestroyed) {
                moveAllCornerItems()
                dragLayout.recalculatePosition()
            }
        }, 1000)
    }

    /**
     * Gives each renderer the device orientation and lets it choose its scale type; in multiparty
     * the big renderer is updated once more.
     */
    private fun recheckScaleTypes() {
        participantLayouts.values.forEach {
            val renderer = it.renderer
            renderer.deviceOrientation = requireContext().getOrientationInt()
            renderer.recheckScaleType()
        }
        if (isMultiparty()) {
            getMaximizedRenderer().run {
                deviceOrientation = requireContext().getOrientationInt()
                recheckScaleType()
            }
        }
    }

    /**
     * Acts only while ICE is connected and no request is pending: ENABLED starts recording with
     * the given mode value as its origin, ACTIVE stops it, OVER_QUOTA shows a toast and DISABLED
     * does nothing.
     */
    private fun recordingClicked(channel: String) {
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
        // One-shot listener: removes itself before moving the corner items and, if shown, the
        // stripe to positions measured in this pass.
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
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

    /**
     * Returns a handler for our own connection state, run on the UI thread by
     * notifySocketConnectionStatusChanged; it does nothing before the fragment is added or while
     * no channel is maximized.
     */
    private fun connectionStatusChangedAction() = { isConnected: Boolean ->
        if (isAdded && maximizedChannel.isNotEmpty()) {
            // All layouts take the new state; stripe layouts show their participant color while
            // connected and the dark color otherwise.
            isOurConnectionOK = isConnected

            participantLayouts.values.forEach { it.hasConnection = isConnected }

            stripeLayouts.forEach { (participantId, participantLayout) ->
                val avatarColor = (if (isConnected) participantColors[participantId] else null) ?: getDarkAvatarColor()

                participantLayout.hasConnection = isConnected

                participantLayout
                        .findViewById<StaticLayout>(R.id.static_video_percent_layout)
                        .background = ColorDrawable(avatarColor)
            }
            // The big layout is dark when disconnected or when it has video (also when the layout
            // is missing), and shows the channel's color only for a connected view without video.
            val maximizedLayoutIdColor = if (!isConnected || (maximizedLayout?.hasVideo != false))
                getDarkAvatarColor()
            else
                participantColors[maximizedChannel] ?: getDarkAvatarColor()
            maximizedLayout
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.background = ColorDrawable(maximizedLayoutIdColor)

            maximizedLayout?.hasConnection = isConnected

            // The preview's state follows ours unless, in a two-party call, our own stream is
            // maximized.
            if (!isSenderMaximized() || isMultiparty())
                dragLayout.hasConnection = isConnected

            chatView.setConnectionStatus(isConnected)
            // Only updates the warning text; the fade below decides visibility.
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

    /**
     * Detaches the big renderer from the channel it shows, addressed as "sender" in a plain
     * two-party call; call it before attaching another stream to that renderer.
     */
    private fun releaseMaximizedRenderer() {
        "CallFragment releasing maximized renderer".logCs()
        parentFragment.peerController.releasePeerConnectionRenderer(
            getReceiverPeerConnectionChannel(maximizedChannel), getMaximizedRenderer())
    }

    /**
     * When our stream is maximized in multiparty, another channel takes the big layout first, so
     * the release below hits the preview rather than the big layout.
     */
    private fun releaseSenderLayout() {
        // If the sender is maximized in a multiparty call - maximize a non-sender layout instead
        if (isMultiparty() && isSenderMaximized()) {
            maximizeStaticLayout(nonSenderChannel)
        }
        participantLayouts["sender"]!!.release()
    }

    private fun remoteMediaStreamChanged() {
        updateMaximizedRendererColor()
    }

    /**
     * Shows the maximized marker only on the stripe layout whose key equals senderKey and sets
     * each marker's alpha from the auto focus state.
     */
    private fun setActiveMarkFrameInStripeLayout(senderKey: String) {
        stripeLayouts.forEach { (key, layout) ->
            layout.findViewById<ImageView>(R.id.static_video_maximized_marker).apply {
                updateActiveFrameForVideoMaximizedMarker(this)
                beVisibleIf(key == senderKey)
            }
        }
    }

    private fun setDarkMaximizedBackground() {
        maximizedLayout!!.findViewById<StaticLayout>(R.id.static_video_percent_layout).background =
            ColorDrawable(getDarkAvatarColor())
    }

    /**
     * Null or empty URLs are ignored and keep the previous background; otherwise the URL is stored
     * and loaded center-cropped at the real screen size.
     */
    private fun setupCalleeBackground(url: String?) {
        url?.let { urlLet ->
            if (urlLet.isNotEmpty()) {
                calleeBackgroundUrl = urlLet
                requireView().findViewById<ImageView>(R.id.direct_call_callee_background)?.let { imageView ->
                    imageView.beVisible()

                    val options = RequestOptions()
                        .centerCrop()
                        .override(requireContext().realScreenSize.x, requireContext().realScreenSize.y)

                    Glide.with(requireContext()).load(url).apply(options).into(imageView)
                }
            }
        }
    }

    /**
     * Runs on the worker thread from setupCalleeBranding: a blocking request, JSON parsed into
     * callee, then logo and background set on the UI thread if the parent still lives. Any
     * exception, including a missing body, is logged and the branding skipped.
     */
    private fun loadCalleeBranding(url: HttpUrl, fragment: CallFragment) {
        try {
            val request = Request.Builder()
                .url(url)
                .build()

            val response = OkHttpClient().newCall(request).execute()
            val gson = Gson()
            val json = response.body()!!.string()
            fragment.callee = gson.fromJson(json, DirectUser::class.java)

            if (!fragment.parentFragment.isDestroyed) {
                fragment.activity?.runOnUiThread {
                    fragment.setupCalleeLogo(fragment.callee?.logoUrl)
                    // A callee without a background image falls back to the default background
                    // URL.
                    fragment.setupCalleeBackground(
                        fragment.callee?.backgroundImageUrl ?: defaultBackroundUrl()
                    )
                }
            }
        } catch (e: Exception) {
            e.logCs()
        }
    }

    /**
     * Null or empty URLs change nothing; otherwise the avatar view is shown and the logo loaded
     * into it.
     */
    private fun setupCalleeLogo(url: String?) {
        url?.let { urlLet ->
            if (urlLet.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.direct_call_callee_avatar)?.let { imageView ->
                    imageView.beVisible()
                    Glide
                        .with(requireContext())
                        .load(url)
                        .into(imageView)
                }
            }
        }
    }

    /**
     * Keeps controls clear of system bars: right padding is the navigation bar width only when
     * that bar is on the right in full fragment mode, the display is rotated 90 degrees and the
     * screen is not fullscreen; bottom padding is the navigation bar height in full fragment mode
     * and unchanged otherwise; the actions' top padding is the status bar height.
     */
    private fun setupPaddings() {
        val navigationBarRight =
            if (
                requireContext().navigationBarRight &&
                parentFragment.isFullFragmentMode()
            ) {
                val orientation = activity?.windowManager?.
                    defaultDisplay?.rotation ?: 0
                if (Surface.ROTATION_90 == orientation && !fullscreen)
                    requireContext().navigationBarSize.x
                else
                    0
            } else {
                0
            }
        val navigationBarBottom =
            if (parentFragment.isFullFragmentMode()) {
                requireContext().navigationBarHeight
            } else {
                requireView().findViewById<View>(R.id.call_actions).paddingBottom
            }

        requireView().findViewById<View>(R.id.call_actions).apply {
            setPadding(
                paddingLeft,
                requireContext().statusBarHeight,
                navigationBarRight,
                navigationBarBottom
            )
        }

        requireView().findViewById<View>(R.id.top_controlbar).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                navigationBarRight,
                paddingBottom
            )
        }

        requireView().findViewById<View>(R.id.chat_transparent).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                navigationBarRight,
                paddingBottom
            )
        }

        // Same as portrait or a bottom navigation bar: landscape with the bar on the side gets the
        // small margin.
        val margin = if (requireContext().portrait ||
            (!requireContext().portrait &&
                    requireContext().navigationBarBottom)) {
            requireContext().activityMargin
        } else {
            requireContext().smallMargin
        }

        requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                margin.toInt()
            )
        }

        ((requireView().findViewById<ImageView>(R.id.controlbar_gradient))
            .layoutParams as FrameLayout.LayoutParams).topMargin =
            requireContext().statusBarHeight
    }

    /**
     * Shows the waiting view with running dots; onDestroy stops them.
     */
    private fun setupWaitingView() {
        waitingView = getWaitingView()
        waitingView!!.startDots()
    }

    /**
     * Acts only while added and ICE connected: marks the channel's layouts disconnected with the
     * dark fill, also the preview and chat in a two-party call, sets the warning text, and shows
     * the warning only when that channel is maximized.
     */
    private fun showRemoteProblems(channelKey: String) {
        if (isAdded && CallContainerFragment.iceConnected) {
            participantLayouts[channelKey]?.hasConnection = false
            stripeLayouts[channelKey]?.hasConnection = false

            stripeLayouts[channelKey]
                ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                ?.let { holder ->
                    holder.background = ColorDrawable(getDarkAvatarColor())
                }

            if (!isMultiparty()) {
                // In a one-to-one call the drag layout and the chat show the connection state too
                dragLayout.hasConnection = false
                chatView.setConnectionStatus(false)
            }

            toggleReconnectionWarning(false, false)

            if (maximizedChannel == channelKey) {

                maximizedLayout?.hasConnection = false

                // Change background
                maximizedLayout
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.let { holder ->
                        holder.background = ColorDrawable(getDarkAvatarColor())
                    }

                // Show warning
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeIn()
            }
        }
    }

    /**
     * Runs once per shown countdown because updateDuration starts it only in SHOWN and this sets
     * TICKING; each second rewrites the text and counts down, and the interval ends once the
     * status is HIDDEN.
     */
    private fun startMultipartyCountdown() {
        multipartyCountdownStatus = MultipartyCountdown.TICKING

        parentFragment.bind(
            Observable.interval(1, TimeUnit.SECONDS)
                .timeInterval()
                .takeUntil { multipartyCountdownStatus == MultipartyCountdown.HIDDEN }
        ) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown)?.let {
                val timer = String.format(
                    getString(R.string.grv_peer_to_peer_countdown),
                    multipartyCountdownSeconds.formatTime()
                )
                it.text = Html.fromHtml(timer)
            }

            multipartyCountdownSeconds--
        }
    }

    /**
     * Refreshes keep-screen-on and the preview's elements; the preview's loading dots show only
     * before the call is established, without video, while our stream is maximized.
     */
    private fun streamsChanged() {
        if (parentFragment.isDestroyed) {
            return
        }

        checkKeepScreenOnState()
        dragLayout.setupElements()

        with(dragLayout) {
            findViewById<FrameLayout>(R.id.video_progress_dots_holder).beVisibleIf(
                !this@CallFragment.parentFragment.isCallEstablished && !hasVideo && isSenderMaximized()
            )
        }

        handleMirrors()
    }

    /**
     * Waits for the next frame of a channel with video, then on the UI thread removes the
     * listener, stores a round snapshot as an image avatar and refreshes chat; nothing happens
     * without video. The channel must have a layout, which grabAvatar checks before calling.
     */
    private fun takeRendererSnapshot(channel: String) {
        logCs("CallFragment take renderer snapshot of channel $channel")
        //Take snapshot from a remote video stream to show in chat
        val layout = participantLayouts[channel]!!
        val renderer = layout.renderer
        val hasVideo = layout.hasVideo
        if (hasVideo) { // save snapshot as avatar
            // Scale 1 keeps the frame at full size; the work is posted to the UI thread.
            renderer.addFrameListener(object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap) {
                    if (this@CallFragment.isAdded && !parentFragment.isDestroyed) {
                        activity?.runOnUiThread {
                            try {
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

    /**
     * Chat cannot open or close until ICE is connected.
     */
    private fun toggleChat() {
        if (!CallContainerFragment.iceConnected) return
        updateChatVisibility()
    }

    /**
     * Hiding also moves the stripe to twice the screen height, well below the screen; showing
     * returns it to getStripeY.
     */
    private fun toggleMultipartyStripeVisibility(isVisible: Boolean) {
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).y =
            when (isVisible) {
                true -> getStripeY()
                false -> requireContext().getRealScreenSize().y.times(2).toFloat()
            }
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
            .beVisibleIf(isVisible)
    }

    /**
     * Only sets the text while disconnected, choosing the wording by who is affected; callers fade
     * the warning in or out.
     */
    private fun toggleReconnectionWarning(ourConnectionOK: Boolean, ourSide: Boolean) {
        if (!ourConnectionOK) {
            requireView().findViewById<TextView>(R.id.call_reconnection_warning).text =
                getReconnectionText(ourSide)
        }
    }

    /**
     * A new recorder plays the sound, restarts the pulses and fades the indicator in; the button
     * shows a circle when only others record, otherwise a square with the state set to ACTIVE.
     * Without a new recorder the indicator fades out only when nobody records any more.
     */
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
            if (!isRecording) {
                requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
                    .fadeOut()
                requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
                    .fadeOut()
            }
        }
    }

    /**
     * Flips the local flag first and sends it; onRoomLockChanged later applies the server's
     * answer.
     */
    private fun toggleRoomLock() {
        isRoomLocked = !isRoomLocked
        parentFragment.sendRoomLockChanged(isRoomLocked)
    }

    /**
     * Swaps the big layout and the preview between channels. In multiparty it returns when our
     * stream is maximized or the maximized channel has no stripe layout. Flags are read before the
     * maps change, then the old big channel goes to the preview in a two-party call or back to its
     * stripe layout in multiparty, channel takes the big layout, backgrounds are recolored, and
     * updatePreviews re-attaches every stream to its new renderer.
     */
    private fun toggleSelfie(channel: String) {
        if (isSenderMaximized() && isMultiparty()) return
        if (isMultiparty() && stripeLayouts[maximizedChannel] == null) return

        logCs("Toggle selfie to $channel from $maximizedChannel")
        parentFragment.sendFocusMessage("sender")

        // Read before the maps change so the channel's fit setting carries over to the big
        // renderer.
        val forceFit = participantLayouts[channel]?.renderer?.forceFit
        releaseMaximizedRenderer()

        val hasVideo = participantLayouts[channel]?.hasVideo ?: false
        // Flags of the big layout, which move to the preview in a two-party call.
        val maximizedLayoutHasVideo = maximizedLayout!!.hasVideo
        val hasConnection = participantLayouts[channel]?.hasConnection ?: false
        val maximizedLayoutHasConnection = maximizedLayout!!.hasConnection

        when (isMultiparty().not()) {
            true -> {
                // Two-party: the preview now shows the old big channel with its flags.
                participantLayouts[maximizedChannel] = dragLayout
                participantLayouts[maximizedChannel]!!.hasVideo = maximizedLayoutHasVideo
                participantLayouts[maximizedChannel]!!.hasConnection =
                    maximizedLayoutHasConnection

            }
            false -> {
                // Multiparty: the old big channel returns to its stripe layout and the preview is
                // hidden with its frame marked.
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

        // Only the layout under "sender" is marked as holding the local stream.
        for ((key, value) in participantLayouts) {
            value.containsLocalStream = key == "sender"
        }

        if (isMultiparty().not()) {
            // Our stream is big: dark big background, and the preview filled with the color of the
            // channel now on it.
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
                // A remote stream is big: dark when it has video, otherwise the channel color
                // while connected; participantColors must hold that channel.
                if (parentFragment.isCallEstablished) {
                    if (maximizedLayout!!.hasVideo) {
                        setDarkMaximizedBackground()
                    } else {
                        maximizedLayout!!
                            .findViewById<StaticLayout>(R.id.static_video_percent_layout).background =
                            when (maximizedLayout!!.hasConnection) {
                                true -> ColorDrawable(participantColors[channel]!!)
                                false -> ColorDrawable(getDarkAvatarColor())
                            }
                    }
                }
            }
        }

        // Re-attaches every stream to the renderer its key now maps to, and swaps force fit
        // between preview and big renderer.
        updatePreviews()

        forceFit?.let { getMaximizedRenderer().toggleForceFit(it) }
        getMaximizedRenderer().setFill()

        // All stripe markers are hidden after a swap.
        stripeLayouts.forEach { (_, layout) ->
            val videoMaximizedMarker =
                layout.findViewById<ImageView>(R.id.static_video_maximized_marker)
            updateActiveFrameForVideoMaximizedMarker(videoMaximizedMarker)
            videoMaximizedMarker.beGone()
        }
    }

    /**
     * 0.5 alpha while auto focus is on, 1 when a manual choice has pinned the channel.
     */
    private fun updateActiveFrameForVideoMaximizedMarker(view: View) {
        if (autoSwitchTalkingIsEnabled) {
            view.alpha = 0.5f
        } else {
            view.alpha = 1f
        }
    }

    /**
     * Toggles chat, opening it when chatView is not chosen yet; in tablet landscape the preview is
     * then kept inside the reduced bounds.
     */
    private fun updateChatVisibility() {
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

    /**
     * In direct-code calls the lock state is re-applied with duration 0 so the lock button snaps
     * into place.
     */
    private fun updateCodeText() {
        requireView().findViewById<TextView>(R.id.controlbar_code).text =
            String.format(getString(R.string.grv_call_code_placeholder), callCode)

        if (parentFragment.isDirectCode) {
            onRoomLockChanged(isRoomLocked, 0L)
        }
    }

    /**
     * Lock, share and code are shown or hidden together.
     */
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

    /**
     * Top offset plus a tiny margin, animated for both the indicator and its description.
     */
    private fun updateRecordingIndicatorY() {
        val y = getTopY() + resources.getDimension(R.dimen.grv_tiny_margin)
        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
            .animate().y(y)
        requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
            .animate().y(y)
    }

    /**
     * Posts so measuredWidth is read after layout, then rechecks the duration's visibility.
     */
    private fun updateTimerVisibility() {
        holder?.let {
            it.post {
                containerWidth = it.measuredWidth
                checkCallDurationVisibility()
            }
        }
    }

    /**
     * Puts the preview's surface above the big one as a media overlay and fills it, then refreshes
     * mirrors and the big renderer's layout.
     */
    private fun updateVideoView() {
        getDragRenderer().setZOrderMediaOverlay(true)
        getDragRenderer().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

        handleMirrors()

        getMaximizedRenderer().requestLayout()
    }

    private fun updateWaitingView() {
        (waitingView as? BasicCodeWaitingView)?.updateProStatus(parentFragment.isUserPro)
    }

    /**
     * Stores and forwards the message; when chat is closed the button switches to its unread icon
     * and pulses. chatView must be chosen already.
     */
    internal fun chatMessageReceived(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)

        chatView.handleMessage(chatMessage)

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
     * 500 ms later builds the waiting view if none exists and reports the socket connected while
     * we are not queued.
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

    /**
     * Also stops grabAvatar from taking snapshots.
     */
    internal fun disableChat() {
        view!!.findViewById<ImageView>(R.id.button_chat).beGone()
        isChatDisabled = true
    }

    /**
     * The first color per channel is kept. Hue is 65 degrees per party step, mod 360, at 50%
     * saturation and lightness, with alpha 183 of 255: party 1 gives hue 0, party 2 gives 65,
     * party 7 gives 390 mod 360 = 30.
     */
    internal fun assignUserColor(channel: String, partyColor: Int) {
        "CallFragment assign user color channel $channel, partyColor $partyColor".logCs()
        if (channel !in participantColors) {
            val color = ColorUtils.HSLToColor(
                floatArrayOf(((65 * (partyColor - 1)) % 360).toFloat(), 0.5f, 0.5f)
            )
            participantColors[channel] = ColorUtils.setAlphaComponent(color, 183)
        }
    }

    /**
     * With video off the preview is hidden and the "sender" layout skipped; every other layout
     * gets its renderer initialized.
     */
    internal fun createFragmentVideoRenderers() {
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

    /**
     * Switches the screen to the connected state, ignored once the parent is destroyed: duration
     * from 0, the lock button moved for a locked direct-code room of a pro user, the recording
     * button for pro users, the left holder only in our own app for pro users, code text, waiting
     * view hidden, chat button enabled, placeholder on the big layout without video, and the
     * stripe shown when it holds layouts and the overlay chat is closed.
     */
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

    /**
     * Stores and shows the code, colors our own stream, hides the waiting view and loads branding:
     * a direct code wins over an account id, the first looked up by user URL, the second by
     * account URL.
     */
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
                setupCalleeBranding(addPath(accountUrl(), accountIdForBranding))
            }
        }
    }

    /**
     * Handles a remote party leaving a call of three or more; with two or fewer channels, "sender"
     * included, it returns at once. When the count drops to two the stripe is hidden and the
     * remaining remote and our stream are rearranged between big layout and preview. The leaving
     * channel's stripe view is then removed and its layout released.
     */
    internal fun callerLeft(channel: String) {
        "CallFragment caller left $channel, at ${participantChannels.size} participants".logCs()
        if (participantChannels.size <= 2) {
            return
        }

        participantChannels.remove(channel)

        // Back to two parties, "sender" included.
        if (participantChannels.size == 2) {
            toggleMultipartyStripeVisibility(false)
            dragLayout.toggleMultiparty(false)

            // The leaving channel was big: the remaining remote takes over.
            if (channel == maximizedChannel) {
                toggleSelfie(nonSenderChannel)
            }

            // Our stream is big: the remaining remote moves onto the preview, keeping its flags.
            if (isSenderMaximized()) {
                val otherChannel = participantChannels.firstOrNull {
                    it != "sender" && it != channel
                } ?: return

                val hasVideo = participantLayouts[otherChannel]!!.hasVideo
                val hasConnection = participantLayouts[otherChannel]!!.hasConnection
                participantLayouts[otherChannel] = dragLayout
                participantLayouts[otherChannel]!!.hasVideo = hasVideo
                participantLayouts[otherChannel]!!.hasConnection = hasConnection
                markMaximizedDraglayout(false)
                dragLayout.beVisible()
                dragLayout.containsLocalStream = false
            } else {
                // Otherwise our stream goes back onto the preview.
                parentFragment.peerController.updateStreamRenderer(
                    "sender",
                    getDragRenderer()
                )
                participantLayouts["sender"] = dragLayout
            }
        }

        // Still multiparty: a remote channel is kept on the big layout.
        if (participantChannels.size > 2) {
            if (!isSenderMaximized()) {
                maximizeStaticLayout(nonSenderChannel)
            }
        } else {
            markMaximizedDraglayout(false)
        }

        view!!.findViewById<LinearLayout>(R.id.call_multiparty_stripe).removeView(stripeLayouts[channel])
        "CallFragment removing participantLayout $channel".logCs()
        participantLayouts[channel]?.release()
        participantLayouts.remove(channel)

        // Two-party with our stream big: streams are re-attached and the big renderer's fit reset.
        if (isSenderMaximized() && participantChannels.size == 2) {
            updatePreviews()
            getMaximizedRenderer().toggleForceFit(
                if (!isSenderMaximized())
                    maximizedChannel in screenSharingChannels
                else
                    false
            )
            getMaximizedRenderer().setFill()
        }
    }

    /**
     * Registers a channel that joined. Any old entry for it is dropped and its renderer released
     * first, so a rejoining channel is counted once. Before the call is established the channel
     * takes the "" placeholder and becomes maximized if nothing is; afterwards it gets a stripe
     * layout and channels are split.
     */
    internal fun connectedToRoom(params: SignalingParameters) {
        dragLayout.setCallEstablished()

        if (params.code != null) {
            callCode = params.code!!
        }

        waitingView?.connectedToRoom()

        val channel = params.channel

        participantChannels.remove(channel)

        participantLayouts[channel]?.release()

        val currentLayout = participantLayouts.remove(channel)
        if (currentLayout != null) {
            parentFragment.peerController.releasePeerConnectionRenderer(channel, currentLayout.renderer)
        }

        "CallFragment connectedToRoom $channel, participants count before ${participantChannels.size}".logCs()

        if (channel.isNotEmpty()) {
            // Two channels before adding means this joiner makes three; with our stream big, the
            // preview hides.
            if (participantChannels.size == 2 && isSenderMaximized()) {
                dragLayout.beInvisible()
            }

            participantChannels.add(channel)

            // The preview switches to multiparty mode from three channels on.
            dragLayout.toggleMultiparty(participantChannels.size > 2)

            // Colored before addLayoutToStripe, which reads the color with !!.
            assignUserColor(channel, params.partyOrder)

            if (parentFragment.isCallEstablished) {
                addLayoutToStripe(channel)
                areChannelsSplit = true
            } else {
                fillReceiverChannel(channel)
            }

            if (!parentFragment.isCallEstablished && maximizedChannel.isEmpty()) {
                maximizedChannel = channel
            }
        }
    }

    internal fun connectionBroke(id: String) {
        remoteProblemStarted(id)
    }

    /**
     * Keeps the screen on while any layout has video, the local video call is on or the waiting
     * view shows; waitingView must exist, as onViewCreated sets it up.
     */
    fun checkKeepScreenOnState() {
        val anyLayoutHasVideo = participantLayouts.isNotEmpty() && participantLayouts.values.any { it.hasVideo }
                || (stripeLayouts.isNotEmpty() && stripeLayouts.values.any { it.hasVideo })
        view!!.findViewById<FrameLayout>(R.id.call_frame)?.keepScreenOn =
                anyLayoutHasVideo
                        || parentFragment.peerController.videoCallEnabled
                        || waitingView!!.isVisible()
    }

    /**
     * These look the view up on every access and throw once the fragment has no view.
     */
    private val actions_layout: RelativeLayout get() = view!!.findViewById(R.id.actions_layout)
    private val controlbar_layout: RelativeLayout get() = view!!.findViewById(R.id.controlbar_layout)
    private val controlbar_gradient: ImageView get() = view!!.findViewById(R.id.controlbar_gradient)
    private val controlbar_recording_holder_wrapper: RelativeLayout get() = view!!.findViewById(R.id.controlbar_recording_holder_wrapper)

    /**
     * Re-places every corner item: the indicator's x, the countdown and the indicator's y.
     */
    fun moveAllCornerItems() {
        moveRecordingOrReportIndicatorX()
        moveMultipartyCountdown()
        updateRecordingIndicatorY()
    }

    /**
     * May be called from any thread; the handler runs on the UI thread and is dropped when there
     * is no activity.
     */
    internal fun notifySocketConnectionStatusChanged(isOurConnectionOK: Boolean) {
        activity?.runOnUiThread {
            connectionStatusChangedAction()(isOurConnectionOK)
        }
    }

    /**
     * Lock, share and code follow pro status; the recording button is shown when ICE is already
     * connected.
     */
    internal fun handleIsUserPro() {
        "handleIsUserPro ${parentFragment.isUserPro}".logCs()
        updateLockBtnVisibility(parentFragment.isUserPro)
        if (CallContainerFragment.iceConnected) {
            controlbar_recording_holder_wrapper.beVisible()
        }
        updateWaitingView()
    }

    /**
     * An error or missing result is only logged; otherwise the result JSON gives our channel id
     * and the reconnection timeout.
     */
    internal fun handleGetStatusCallback(message: WebSocketMessage) {
        if (message.error != null || message.result == null) {
            RuntimeException("CallFragment get status callback ${message.error}").logCs()
        } else {
            val result = Gson().fromJson(message.result.toString(), GetStatusResult::class.java)
            ownChannel = result.id
            reconnectionTimeout = result.reconnectionTimeout
        }
    }

    /**
     * A token leads to the leave-a-message screen; setupLeaveAMessage disconnects instead when it
     * is missing or empty.
     */
    internal fun handleHangupCallback(message: WebSocketMessage) {
        if (message.error != null || message.result == null) {
            RuntimeException("CallFragment hangup callback ${message.error}").logCs()
        } else {
            val result = Gson().fromJson(message.result.toString(), UnavailabilityMessagingTokenResult::class.java)
            val token = result.unavailabilityMessagingToken
            setupLeaveAMessage(token)
        }
    }

    /**
     * Success sets ACTIVE and reports the result's text plus ".mp4" as file name; an error is
     * mapped to a state and reported. The button is refreshed either way.
     */
    internal fun handleStartRecordingCallback(message: WebSocketMessage) {
        if (message.error == null) {
            recordingButtonState = Recording.ACTIVE
            val name = message.result.toString() + ".mp4"
            CallContainerFragment.eventsListener?.recordingFilename(name)
        } else {
            RuntimeException("CallFragment start recording callback ${message.error}").logCs()
            handleStartRecordingError(message.error!!)
            handleRecordingStateChange()
        }
        updateRecordingButtonState()
    }

    /**
     * A not-recording error counts as stopped (ENABLED); any other error keeps ACTIVE and reports
     * it; success sets ENABLED.
     */
    internal fun handleStopRecordingCallback(message: WebSocketMessage) {
        if (message.error?.isNotRecording == true) {
            recordingButtonState = Recording.ENABLED
        } else if (message.error != null) {
            RuntimeException("CallFragment stop recording callback ${message.error}").logCs()
            recordingButtonState = Recording.ACTIVE
            handleRecordingStateChange()
        } else {
            recordingButtonState = Recording.ENABLED
        }
        updateRecordingButtonState()
    }

    internal fun getCallCode() = callCode
    internal fun getChatMessages() = chatMessages
    internal fun getDragRenderer() = dragLayout.renderer
    internal val localRenderer get() = getRendererForChannel("sender")
    /**
     * First channel other than "sender", or "" when there is none: ["sender","a","b"] gives "a".
     */
    internal val nonSenderChannel get() = participantChannels.firstOrNull { it != "sender" }.orEmpty()
    internal fun getOwnChannel() = ownChannel
    internal fun getReconnectionTimeout() = reconnectionTimeout
    /**
     * Any positive keyboard height counts as visible.
     */
    internal fun isKeyboardVisible() = getKeyboardHeight() > 0
    internal fun isChatVisible() = chatView.isVisible()
    fun isIncomingQueueVisible() = requireView().findViewById<TextView>(R.id.incoming_queue_text)?.isVisible() ?: false
    /**
     * True only for the open overlay chat, false for the sidebar.
     */
    internal fun isTransparentChatVisible() = chatView == requireView().findViewById<View>(R.id.chat_transparent) && chatView.isVisible()
    internal fun isTabletLandscapeChatVisible() = isTabletLandscape() && isChatVisible()
    /**
     * Null when no layout is mapped to channel.
     */
    internal fun getRendererForChannel(channel: String) = participantLayouts[channel]?.renderer
    /**
     * Real screen width minus the stripe width and the right-side space: 1080 - 600 - 32 gives
     * 448.
     */
    fun getStripeX() = (requireContext().getRealScreenSize().x - requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).width).toFloat() - getStripeRightSide()
    /**
     * Real screen height minus the stripe size; fullscreen with the sidebar chat open also takes
     * off the navigation bar, and out of fullscreen the button bar and a bigger margin: 2340 - 300
     * - 200 - 48 gives 1792. Fullscreen without the sidebar chat takes off nothing more.
     */
    fun getStripeY(): Float {
        var sizeY = requireContext().getRealScreenSize().y - requireContext().getCallStripeSize().toFloat()
        if (fullscreen && isTabletLandscapeChatVisible())
            sizeY -= requireContext().getNavigationBarSize().y
        else if (!fullscreen) sizeY -= getBottomButtonsHeight() + requireContext().getBiggerMargin()
        return sizeY
    }

    // Compares the dot-separated parts in order and returns the older of the two versions
    fun getOlderProtocolVersion(oldest: String, protocolVersion: String): String {
        if (oldest.isEmpty())
            return protocolVersion

        // Parts are compared as strings in order and the first differing part decides: "1.2"
        // against "1.3" returns "1.2". When all compared parts match protocolVersion is returned;
        // parts past the shorter version are not compared.
        val parts = protocolVersion.split(".")
        for ((index, rev1) in oldest.split(".").withIndex()) {
            if (parts.size > index && rev1 < parts[index]) {
                return oldest
            } else if (parts.size > index && rev1 > parts[index]) {
                return protocolVersion
            }
        }
        return protocolVersion
    }

    /**
     * A null time hides the countdown and stops it; a time arriving while hidden is turned from ms
     * into seconds (90000 gives 90), shown and placed, and later times while shown are ignored.
     */
    internal fun onCallTimeoutChanged(message: WebSocketMessage) {
        if (message.time == null) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeOut()
            multipartyCountdownStatus = MultipartyCountdown.HIDDEN
        } else if (multipartyCountdownStatus == MultipartyCountdown.HIDDEN) {
            multipartyCountdownStatus = MultipartyCountdown.SHOWN
            multipartyCountdownSeconds = message.time!! / 1000

            requireView().findViewById<TextView>(R.id.multiparty_countdown).text =
                Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown),
                    multipartyCountdownSeconds.formatTime()))
            requireView().findViewById<TextView>(R.id.multiparty_countdown).x = getMultipartyCountdownX()
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeIn()
        }
    }

    /**
     * Ignored once the parent is destroyed. Entering fullscreen fades out actions, control bar and
     * gradient; leaving fades them back only while chat is closed, the gradient only in full
     * fragment mode. The top bar moves to the cutout height in portrait fullscreen, 0 in landscape
     * fullscreen, else below the status bar plus a tiny margin, and paddings, preview, indicators
     * and stripe follow.
     */
    internal fun fullscreenToggled(isEnabled: Boolean) {
        if (parentFragment.isDestroyed)
            return

        fullscreen = isEnabled
        if (fullscreen) {
            actions_layout.fadeOut()
            controlbar_layout.fadeOut()
            controlbar_gradient.fadeOut()
        } else {
            if (!chatView.isVisible()) {
                if (parentFragment.isFullFragmentMode()) controlbar_gradient.fadeIn()
                controlbar_layout.fadeIn()
                actions_layout.fadeIn()
            }
        }

        val offset = if (fullscreen) {
            val cutout = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) context?.getCutoutHeight() ?: 0 else 0
            cutout.toFloat()
        } else {
            (context?.getStatusBarHeight() ?: 0) + (context?.getTinyMargin() ?: 0).toFloat()
        }

        setupPaddings()
        requireView().findViewById<View>(R.id.top_controlbar).animate().y(offset).setDuration(300L).start()
        dragLayout.toggleFullscreen(fullscreen)
        updateRecordingIndicatorY()
        moveMultipartyCountdown()
        if (requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).isVisible())
            requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).animate().x(getStripeX()).y(getStripeY()).setDuration(300L)
    }

    /**
     * Records and applies whether the preview should be visible.
     */
    fun localCameraEnabled(isVisible: Boolean) {
        isSelfieVisible = isVisible
        dragLayout.beVisibleIf(isVisible)
    }

    /**
     * Turning the camera off also hides the preview; the renderer shows and the loading dots go
     * away only while the camera is on.
     */
    fun localCameraToggled(isEnabled: Boolean) {
        if (!isEnabled) {
            isSelfieVisible = false
            dragLayout.beInvisible()
        }
        getDragRenderer().beVisibleIf(isEnabled)
        dragLayout.findViewById<FrameLayout>(R.id.video_progress_dots_holder).beGoneIf(isEnabled)
        updateVideoView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAppContext = context.applicationContext
    }

    /**
     * Re-lays out for the new configuration and rechecks the duration's visibility.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleOrientation(false)
        updateTimerVisibility()
    }

    /**
     * retainInstance keeps this instance across activity re-creation; initVariables resets the
     * shared companion state once per instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        initVariables()
    }

    /**
     * Inflates the root and reads the parent here, so parentFragment is usable from onViewCreated
     * on.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        holder = inflater.inflate(R.layout.grv_fragment_call, container, false)!!
        parentFragment = getParentFragment() as CallContainerFragment
        updateTimerVisibility()
        return holder!!
    }

    override fun onDestroy() {
        super.onDestroy()
        waitingView?.stopDots()
    }

    /**
     * Stops the preview's loading dots while paused, when visible and built.
     */
    override fun onPause() {
        super.onPause()
        if (isFragmentVisible) {
            if (::dragLayout.isInitialized) {
                dragLayout.findViewById<ProgressDots>(R.id.video_progress_dots).stopProgress()
            }
        }
    }

    internal fun reconnected(id: String) = remoteProblemStopped(id)

    /**
     * Applies a remote video change, except a loss of video reported on "sender" once channels are
     * split. It updates flags, snapshots an avatar when video starts, and the first time the call
     * is multiparty moves the first remote onto the stripe; afterwards a change on the maximized
     * channel re-attaches its stream. The big layout's color is refreshed last.
     */
    internal fun remoteMediaStreamChanged(hasVideo: Boolean, channel: String) {
        if (!isMultipartyOrRecording() || channel != "sender" || hasVideo) {
            // Two-party: whatever the channel, the change belongs to the remote channel.
            val constChannel = if (isMultipartyOrRecording()) channel else nonSenderChannel
            participantLayouts[constChannel]?.hasVideo = hasVideo
            stripeLayouts[constChannel]?.hasVideo = hasVideo
            streamsChanged()

            if (hasVideo) {
                grabAvatar(constChannel)
            }

            if (channel == maximizedChannel && !isSenderMaximized()) {
                maximizedLayout!!.hasVideo = hasVideo
            }

            if (isMultiparty()) {
                // First time only: the first remote channel gets a stripe layout and its stream, a
                // visible marker and stopped dots.
                if (!wasInitialAddedOnStripe) {
                    val initialChannel = nonSenderChannel
                    addLayoutToStripe(initialChannel)
                    parentFragment.peerController.updateStreamRenderer(initialChannel, stripeLayouts[initialChannel]!!.renderer, true)
                    stripeLayouts[initialChannel]!!.toggleMutedIconVisibility(isMultiparty() && muteStates[initialChannel] == true)
                    stripeLayouts[initialChannel]!!.findViewById<ImageView>(R.id.static_video_maximized_marker).run {
                        updateActiveFrameForVideoMaximizedMarker(this)
                        beVisible()
                    }
                    (stripeLayouts[initialChannel] as StaticLayout).stopProgressDots()
                    wasInitialAddedOnStripe = true
                    getMaximizedRenderer().toggleForceFit(initialChannel in screenSharingChannels)
                } else if (constChannel == maximizedChannel) {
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

            // Recolors only once the waiting view is gone; within the first second of the call it
            // waits 500 ms.
            if (constChannel == maximizedChannel) {
                if (waitingView?.isGone() == true) {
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

    /**
     * Disables the video buttons during renegotiation, but only until the first renegotiation has
     * ended.
     */
    internal fun onRenegotiationStarted(channel: String) {
        if (renegotiationEnded) return
        updateVideoButtons(false)
    }

    /**
     * Re-enables them and stops later starts from disabling them.
     */
    internal fun onRenegotiationEnded(channel: String) {
        renegotiationEnded = true
        updateVideoButtons(true)
    }

    /**
     * receiving true ends the problem; false or null starts one.
     */
    internal fun onMedia(message: WebSocketMessage) {
        if (message.receiving == true) remoteProblemStopped(message.id!!)
        else remoteProblemStarted(message.id!!)
    }

    /**
     * Auto focus moves the talker to the big layout; every layout's talking flag is then true only
     * for id.
     */
    internal fun onTalking(id: String) {
        if (autoSwitchTalkingIsEnabled) maximizeStaticLayout(id)
        participantLayouts.forEach { (channel, layout) -> layout.isTalking = channel == id }
    }

    /**
     * 0 hides the queue text; otherwise it shows the count and, once the call is established, an
     * add-user link that adds the first queued user. The preview is re-placed afterwards.
     */
    internal fun onIncomeQueueCallUpdate(num: Int) {
        if (num == 0) {
            requireView().findViewById<TextView>(R.id.incoming_queue_text).beGone()
        } else {
            val queueText = getString(
                    R.string.grv_call_activity_incoming_queuing_galrinex_text,
                    num.toString())
            val addUserText = when {
                parentFragment.isCallEstablished -> getString(
                        R.string.grv_call_activity_incoming_queuing_add_user)
                else -> ""
            }
            // When the call is not established, addUserText is empty and the text ends with a space.
            val text = "$queueText $addUserText"

            requireView().findViewById<TextView>(R.id.incoming_queue_text).apply {
                setHtmlText(text) {
                    if (it == "add_user") addQueuedFirstUserToCall()
                }
                beVisible()
            }
        }
        dragLayout.recalculatePosition()
    }

    /**
     * Only a direct-code waiting view shows our queue position.
     */
    internal fun onOutcomeQueueCallUpdate(num: Int) {
        queuingNumber = num
        if (num > 0) {
            (waitingView as? DirectCodeWaitingView)?.callInQueue(num)
        }
    }

    // roomLocked / roomUnlocked
    internal fun onRoomLockChanged(roomLocked: Boolean, duration: Long) {
        // Does nothing while detached.
        if (!isAdded) return
        isRoomLocked = roomLocked
        // Locked: lock icon, the code fades, and the share button fades before visibility is
        // re-applied for the user's pro status.
        if (roomLocked) {
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.run {
                setImageResource(R.drawable.grv_ic_locked)
            }
            requireView().findViewById<TextView>(R.id.controlbar_code)?.fadeOut()
            requireView().findViewById<ImageView>(R.id.controlbar_share)?.run {
                animate()
                        .alpha(0f)
                        .withEndAction {
                            updateLockBtnVisibility(parentFragment.isUserPro)
                        }
            }
        } else {
            // Unlocked: in left-to-right layouts the lock slides over duration ms to the share
            // button's right edge, in right-to-left to 0, and code and share fade in.
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.let { lockBtn ->
                lockBtn.setImageResource(R.drawable.grv_ic_unlocked)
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

    /**
     * Stores chat visibility for onRestoreInstanceState, once chatView exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::chatView.isInitialized) {
            outState.putBoolean(CHAT_LAYOUT_VISIBILITY, chatView.isVisible())
        }
    }

    /**
     * Order matters: paddings first, then the waiting view that checkKeepScreenOnState needs, the
     * default background unless it is a direct-code call, then initFragment when already visible,
     * and finally chat restored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPaddings()
        setupWaitingView()
        if (!parentFragment.isDirectCode) setupCalleeBackground(defaultBackroundUrl())

        if (savedInstanceState != null) isAfterRotate = true
        if (isFragmentVisible) initFragment()
        onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Refreshes the preview position and shows it when it has video and the camera button exists
     * and is not activated; when isSelfieVisible was false it becomes true only one main-loop post
     * later.
     */
    internal fun refreshDragLayoutPosition() {
        dragLayout.refreshPreviewPosition(dragLayout.isVisible())
        if (dragLayout.hasVideo && requireView().findViewById<ImageView>(R.id.button_disable_video_call).let { it?.isActivated == false }) {
            dragLayout.beVisible()

            if (isSelfieVisible == false) {
                Handler(Looper.getMainLooper()).post {
                    isSelfieVisible = true
                }
            } else {
                isSelfieVisible = true
            }
        }
    }

    /** showRemoteProblems() is executed only if the channel is still marked as disconnected */
    internal fun remoteProblemStarted(id: String) {
        // Records the id only while added and ICE connected; the check runs 1000 ms later, so a
        // drop that remoteProblemStopped clears within that second shows nothing.
        if (isAdded) {
            if (CallContainerFragment.iceConnected) {
                disconnectedIds.add(id)
            }
        }
        Handler().postDelayed({
            if (isMultiparty()) {

            }
        activity?.runOnUiThread {
            if (disconnectedIds.contains(id)) {
                showRemoteProblems(id)
            }
        }
        }, 1000)
    }

    /** Restores connection state and colors of the channel's layouts and hides
     * the reconnection warning once no channel is disconnected */
    internal fun remoteProblemStopped(channelKey: String) {
        // Runs on the UI thread, and only while added and ICE connected.
        activity?.runOnUiThread {
        if (isAdded && CallContainerFragment.iceConnected) {

            disconnectedIds.remove(channelKey)
            participantLayouts[channelKey]?.hasConnection = true

            participantColors[channelKey]?.let {
                val isMaximized = participantLayouts[channelKey] == maximizedLayout
                // The big layout gets the channel color only when it shows this channel without
                // video.
                if (isMaximized && maximizedLayout != null && !maximizedLayout!!.hasVideo) {
                    participantLayouts[channelKey]
                        ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                        ?.let { holder ->
                            holder.background = ColorDrawable(it)
                        }
                }
            }

            stripeLayouts[channelKey]?.hasConnection = true

            participantColors[channelKey]?.let {
                stripeLayouts[channelKey]
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.let { holder ->
                        holder.background = ColorDrawable(it)
                    }
            }

            if (disconnectedIds.isEmpty()) {
                toggleReconnectionWarning(true, false)
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeOut()
                dragLayout.hasConnection = true
            }
            // In a two-party call the chat shows the restored connection too.
            if (!isMultiparty()) {
                chatView.setConnectionStatus(true)
            }
        }
        }
    }

    /**
     * Releases our local renderer whenever a "sender" entry exists; all layouts are released only
     * when disconnecting with an empty channel, as setMenuVisibility does.
     */
    internal fun releaseRenderers(disconnect: Boolean, channel: String) {
        if (participantLayouts["sender"] != null) {
            logCs("CallFragment releasing local renderer")
            localRenderer?.release()
        }
        if (disconnect && channel.isEmpty()) {
            logCs("CallFragment releasing renderer $channel")
            participantLayouts.values.forEach { layout ->
                layout.release()
            }
        }
    }

    /**
     * Closes chat and undoes goToChat: shows system UI, hides the keyboard, clears the sidebar
     * width; on a tablet in landscape the big layout gets full width back and force fit is dropped
     * unless the maximized channel shares its screen; otherwise a multiparty call brings the
     * stripe back. The chat button and control bar are reset and goToChat's layout listener
     * removed.
     */
    internal fun returnFromChat() {
        "CallFragment returnFromChat".logCs()
        parentFragment.showSystemUi()
        activity?.hideKeyboard()
        chatView.beGone()
        parentFragment.checkProximitySensor()
        updateSidebarChatWidth(0)
        if (isTabletLandscape()) {
            view!!.findViewById<View>(R.id.chat_sidebar)?.layoutParams?.width = 0
            maximizedLayout!!.layoutParams.width = requireContext().getUsableScreenSize().x
            dragLayout.requestLayout()

            if (!screenSharingChannels.contains(maximizedChannel)) {
                getDragRenderer().toggleForceFit(false)
                getMaximizedRenderer().toggleForceFit(false)
            }
            getMaximizedRenderer().requestLayout()

            view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).run {
                if (isVisible()) {
                    animate().x(getStripeX())
                }
            }
        } else if (isMultiparty()) {
            toggleMultipartyStripeVisibility(true)
        }

        dragLayout.recalculatePosition()
        recheckCornerItems()

        parentFragment.shouldHideUINext(true)

        view!!.findViewById<ImageView>(R.id.button_chat).run {
            setImageResource(R.drawable.grv_ic_chat)
            isActivated = false
        }
        view!!.findViewById<ImageView>(R.id.button_chat_pulse).run {
            clearAnimation()
            beInvisible()
        }

        view!!.findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(1F)
        view!!.findViewById<ImageView>(R.id.controlbar_gradient).fadeIn()
        view!!.findViewById<View>(R.id.call_actions).beVisible()

        view!!.findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.removeOnGlobalLayoutListener(chatLayoutListener)
        view!!.findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = false
    }

    /**
     * waitingView must already exist.
     */
    internal fun ringingReceived() {
        waitingView!!.ringingStarted()
        parentFragment.mediaPlayer?.start()
    }

    /**
     * Kept locally so the history survives chat view swaps, then sent.
     */
    internal fun sendChatMessage(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)
        parentFragment.sendChatMessage(chatMessage)
    }

    /**
     * The overlay chat sits in a FrameLayout and takes getChatBottomMargin; the sidebar sits in a
     * RelativeLayout and takes it only with the keyboard up, else the navigation bar height. A new
     * layout is requested only when the margin changed.
     */
    internal fun setBottomChatMargin() {
        if (chatView == view!!.findViewById<View>(R.id.chat_transparent)) {
            val prevMargin = (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin = getChatBottomMargin()
            if (prevMargin != (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin) {
                chatView.requestLayout()
            }
        } else {
            val prevMargin = (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin =
                if (isKeyboardVisible()) getChatBottomMargin()
                else requireContext().getNavigationBarSize().y
            if (prevMargin != (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin) {
                chatView.requestLayout()
            }
        }
        wasChatBottomMarginSet = true
    }

    /**
     * Treats menu visibility as the fragment's visibility: becoming visible builds the UI,
     * becoming hidden releases all renderers. Right after a rotation the fragment counts as
     * visible and this call neither builds nor releases, and the flag is then cleared.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        "CallFragment set menu visibility $menuVisible".logCs()
        isFragmentVisible = menuVisible || isAfterRotate
        if (holder != null && !isAfterRotate) {
            if (isFragmentVisible) initFragment()
            else {
                releaseRenderers(true, "")
            }

        }
        isAfterRotate = false
    }

    internal fun setupCalleeBranding(username: String) {
        "CallFragment setup callee branding".logCs()
        // User URL with the username as its last path segment.
        val url = addPath(userUrl(), username)
        setupCalleeBranding(url)
    }

    /**
     * Without a token, with the parent destroyed or with the stub already inflated (it is then no
     * longer in the tree), the call is simply disconnected. Otherwise the leave-a-message view is
     * shown with the token and the callee's intro, the end sound is scheduled, and our local video
     * is released and hidden.
     */
    internal fun setupLeaveAMessage(token: String?) {
        "CallFragment setupLeaveAMessage".logCs()
        val leaveMessageStub = view?.findViewById<ViewStub>(R.id.leave_message_stub)
        if (token.isNullOrEmpty() || parentFragment.isDestroyed || requireView().findViewById<ViewStub>(R.id.leave_message_stub) == null) {
            parentFragment.disconnectWithoutBackgrounding()
            return
        }
        parentFragment.removeUiFlags()
        leaveMessageStub?.inflate()
        requireView().findViewById<LeaveAMessageView>(R.id.leave_message).run {
            setParentFragment(parentFragment)
            setMessage(callee?.leaveMessageIntro)
            this.token = token
        }
        parentFragment.scheduleEndSound()

        localRenderer?.release()
        isSelfieVisible = false
        dragLayout.beInvisible()
    }

    internal fun setupRoomBranding(accountIdForBranding: String) {
        // An empty account id loads no branding.
        if (accountIdForBranding.isNotEmpty()) {
            val roomIdUrl = addPath(accountUrl(), accountIdForBranding)
            setupCalleeBranding(roomIdUrl)
        }
    }

    /**
     * Shows dragLayout with self selfie view.
     */
    internal fun showDragLayout() {
        // The preview is shown only when the camera button is not activated; our avatar snapshot
        // is requested either way.
        if (view!!.findViewById<ImageView>(R.id.button_disable_video_call) != null && !view!!.findViewById<ImageView>(R.id.button_disable_video_call).isActivated) {
            isSelfieVisible = true
            dragLayout.beVisible()
        }
        grabAvatar("sender")
    }

    internal fun showOutdatedVersionDialog() {
        // Any other dialog result is passed to the debug listener, if one is set.
        OutdatedProtocolVersionDialog(requireActivity()) { btnResult ->
            // Result 3 opens the Play Store and ends the call
            if (btnResult == OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE) {
                goToPlaystore()
                parentFragment.disconnectWithoutBackgrounding()
            } else {
                CallContainerFragment.debugListener?.notifyOutdatedProtocol(btnResult)
            }
        }
    }

    internal fun toggleCameraState() {
        // Turning video on while audio plays on the earpiece switches to the speaker first.
        if (!parentFragment.peerController.videoCallEnabled && parentFragment.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            parentFragment.peerController.toggleSpeaker()
        }

        // In an established call the video buttons stay disabled until the parent's callback runs.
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

    /**
     * With video enabled and our stream big in a two-party call, the remote channel goes back to
     * the big layout; then, unless recording or skipLayout, the sender layout is released when
     * video is enabled or re-initialized when not; with video off our avatar is snapshotted.
     */
    internal fun toggleDisableVideo(skipLayout: Boolean) {
        val videoEnabled = parentFragment.peerController.videoCallEnabled
        if (videoEnabled && isSenderMaximized()
            && !isMultiparty()) {
            toggleSelfie(nonSenderChannel)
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
        // The switch callback may run off the UI thread, so the view update is posted.
        parentFragment.peerController.switchCamera {
            activity?.runOnUiThread { updateVideoView() }
        }
        parentFragment.resetTimer()
    }

    /**
     * Reports the current audio state, calls enableAudio, then stores the muted flag from the
     * state read after that call and refreshes the preview's muted icon.
     */
    internal fun toggleMute() {
        parentFragment.setMuteState(parentFragment.peerController.audioEnabled)
        parentFragment.peerController.enableAudio()
        parentFragment.resetTimer()

        muteStates["sender"] = !parentFragment.peerController.audioEnabled

        checkDragLayoutMuteState()
    }

    /**
     * GRV_LAYOUT_MAXIMIZED maps to FOCUSING and anything else to TILED; a start acts only from
     * ENABLED and a stop only from ACTIVE, other states are ignored.
     */
    fun toggleSDKRecording(start: Boolean, type: Int) {
        val sdkType = when (type) {
            Galrinex.GRV_LAYOUT_MAXIMIZED -> FOCUSING
            else -> TILED
        }

        if (start && recordingButtonState == Recording.ENABLED) {
            // Started recording via API call
            recordingClicked(sdkType)
        } else if (!start && recordingButtonState == Recording.ACTIVE) {
            // Ended recording via API call
            recordingClicked(sdkType)
        }
    }

    /**
     * Called per duration tick; the first tick after a countdown is shown starts it.
     */
    internal fun updateDuration(timer: Int) {
        val duration = timer.formatTime()

        this.timer = timer

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.apply {
            text = duration
        }

        if (multipartyCountdownStatus == MultipartyCountdown.SHOWN) {
            startMultipartyCountdown()
        }
    }

    /**
     * In a two-party call the remote channel is used. "fit" adds it to the screen-sharing set and
     * forces fit on its renderer; any other mode removes it and drops force fit on both preview
     * and big renderer. The sender connection's SDP observer is then flagged as changed.
     */
    internal fun updateFitting(message: WebSocketMessage) {
        var fittingChannel = message.channel!!
        if (!isMultiparty()) {
            fittingChannel = nonSenderChannel
        }

        if (message.mode == "fit") {
            screenSharingChannels.add(fittingChannel)
            getRendererForChannel(fittingChannel)?.toggleForceFit(true)
        } else {
            screenSharingChannels.remove(fittingChannel)
            getDragRenderer().toggleForceFit(false)
            getMaximizedRenderer().toggleForceFit(false)
        }

        parentFragment.peerController.getPeerConnection("sender")?.sdpObserver?.streamChanged = true
    }

    /**
     * Participant color only for a big layout with no video, a connection and our own connection
     * fine; otherwise dark. A channel without a color leaves the background unchanged.
     */
    fun updateMaximizedRendererColor() {
        logCs("CallFragment update maximized renderer color. Channel $maximizedChannel, layout $maximizedLayout")
        maximizedLayout?.apply {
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

    /**
     * Multiparty calls use the message's channel, two-party calls the remote channel; icons show
     * only in multiparty, then the preview's mute state is recomputed.
     */
    internal fun updateMuteState(message: WebSocketMessage) {
        val channel = if (isMultiparty()) { message.channel!! } else { nonSenderChannel }
        val muted = message.muted!!
        muteStates[channel] = muted

        participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)
        stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && muted)

        checkDragLayoutMuteState()
    }

    /**
     * Re-attaches each channel's stream to the renderer its key now maps to, then refreshes mute
     * icons and streams, hides the waiting view once the call is established or the big layout has
     * video, and swaps the force fit values of preview and big renderer.
     */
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

        waitingView?.apply { beGoneIf(parentFragment.isCallEstablished || maximizedLayout!!.hasVideo) }

        val dragForceFit = getDragRenderer().forceFit
        val maximizedForceFit = getMaximizedRenderer().forceFit
        getMaximizedRenderer().toggleForceFit(dragForceFit)
        getDragRenderer().toggleForceFit(maximizedForceFit)
    }

    /**
     * Dims the button to 0.25 alpha when DISABLED or OVER_QUOTA, shows a square while ACTIVE and a
     * circle otherwise, and pulses while IN_PROGRESS.
     */
    fun updateRecordingButtonState() {
        logCs("Updating recording button state to $recordingButtonState")
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).apply { beOpaqueIf(!isRecordingButtonDisabled()) }
        requireView().findViewById<ImageView>(R.id.controlbar_recording_content).background = ContextCompat.getDrawable(requireContext(), when (recordingButtonState) {
            Recording.ACTIVE -> R.drawable.grv_recording_content_square
            else -> R.drawable.grv_recording_content_circle
        })

        if (recordingButtonState == Recording.IN_PROGRESS) {
            val recordingAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.grv_recording_pulsing)
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).startAnimation(recordingAnim)
        } else {
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).clearAnimation()
        }
    }

    /**
     * Null is ignored. A longer list than before, such as 0 to 1 or 1 to 2, adds the indicator,
     * otherwise it fades out once the list is empty; any recording splits the channels, which
     * stays so until initVariables.
     */
    fun updateRecordingIds(recordingIds: Array<String>?) {
        recordingIds?.let {
            isRecording = it.isNotEmpty()
            val countIncreased = it.size > this.recordingIds.size

            this.recordingIds = it
            toggleRecordingIndicatorVisibility(countIncreased)

            if (isRecording) {
                areChannelsSplit = true // Enabled recording, splitting the streams
            }

            handleRecordingStateChange()
        }
    }

    /**
     * Only "full" has an effect: the button goes OVER_QUOTA.
     */
    fun updateRecordingSpaceState(spaceState: String?) {
        spaceState?.let {
            if (it == "full") {
                recordingButtonState = Recording.OVER_QUOTA
                updateRecordingButtonState()
            }
        }
    }

    /**
     * Keeps the preview's and this fragment's sidebar widths equal.
     */
    internal fun updateSidebarChatWidth(sidebarChatWidth: Int) {
        dragLayout.sidebarChatWidth = sidebarChatWidth
        this.sidebarChatWidth = sidebarChatWidth
    }

    /**
     * Enables or disables the video, recording and camera switch buttons together.
     */
    fun updateVideoButtons(enabled: Boolean) {
        requireView().findViewById<ImageView>(R.id.button_disable_video_call).isEnabled = enabled
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).isEnabled = enabled
        requireView().findViewById<ImageView>(R.id.controlbar_switch_camera).isEnabled = enabled
    }

    /**
     * Stores the code, colors our own stream and schedules waitReceived.
     */
    internal fun waitingReceived(assignedColorIndex: Int, callCode: String, duration: Int) {
        this.callCode = callCode

        assignUserColor("sender", assignedColorIndex)
        waitReceived()
    }

    /**
     * Starts a new thread per call; loadCalleeBranding hands its UI work back to the UI thread.
     */
    internal fun setupCalleeBranding(httpUrl: HttpUrl) {
        logCs("CallFragment setup callee branding (http)")

        val fragment = this

        // Branding is set up on a background thread
        Thread { loadCalleeBranding(httpUrl, fragment) }.start()
    }
}
