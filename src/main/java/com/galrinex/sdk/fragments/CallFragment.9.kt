package com.galrinex.sdk.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.getBiggerMargin
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.getCutoutHeight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getRealScreenSize
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.getTinyMargin
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.response.GetStatusResult
import com.galrinex.sdk.model.response.UnavailabilityMessagingTokenResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.WaitingView
import kotlinx.android.synthetic.main.grv_fragment_call.*
import java.util.ArrayList
import java.util.HashMap

class CallFragment : Fragment() {

    enum class MultipartyCountdown { HIDDEN, SHOWN, TICKING }

    enum class Recording { DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA }

    private var multipartyCountdownSeconds = 0
    private lateinit var parentFragment: CallContainerFragment
    private lateinit var chatView: ChatView
    private lateinit var dragLayout: DragLayout
    private lateinit var mAppContext: Context
    private var holder: View? = null

    private val chatMessages = ArrayList<ChatMessage>()

    private val participantAvatars = HashMap<String, ChatAvatar>()
    private val participantColors = HashMap<String, Int>()
    private var callCode = ""

    private var ownChannel = ""
    private var reconnectionTimeout = 50
    private var recordingButtonState = Recording.ENABLED

    private var isSelfieVisible: Boolean? = null

    private val participantChannels = ArrayList<String>()
    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN

    private var waitingView: WaitingView? = null

    private var isRoomLocked: Boolean = false
    private var fullscreen = false

    fun moveAllCornerItems() {
        moveRecordingOrReportIndicatorX()
        moveMultipartyCountdown()
        updateRecordingIndicatorY()
    }

    internal fun notifySocketConnectionStatusChanged(isOurConnectionOK: Boolean) {
        // If the fragment has no activity, the update is dropped.
        activity?.runOnUiThread {
            notifySocketConnectionStatusChangedOnUi(this, isOurConnectionOK)
        }
    }

    internal fun handleIsUserPro() {
        "handleIsUserPro ${parentFragment.isUserPro()}".logCs()
        updateLockBtnVisibility(parentFragment.isUserPro())
        // The recording controls are shown only once ICE is connected.
        if (CallContainerFragment.iceConnected) {
            controlbar_recording_holder_wrapper.beVisible()
        }
        updateWaitingView()
    }

    fun handleGetStatusCallback(message: WebSocketMessage) {
        // On error or a missing result, ownChannel and reconnectionTimeout keep their current
        // values ("" and 50 at first).
        if (message.error != null || message.result == null) {
            RuntimeException("CallFragment get status callback ${message.error}").logCs()
        } else {
            val result = Gson().fromJson(message.result.toString(), GetStatusResult::class.java)
            ownChannel = result.id
            reconnectionTimeout = result.reconnectionTimeout
        }
    }

    fun handleHangupCallback(message: WebSocketMessage) {
        if (message.error != null || message.result == null) {
            RuntimeException("CallFragment hangup callback ${message.error}").logCs()
        } else {
            val result = Gson().fromJson(message.result.toString(), UnavailabilityMessagingTokenResult::class.java)
            val token = result.unavailabilityMessagingToken
            setupLeaveAMessage(token)
        }
    }

    fun handleStartRecordingCallback(message: WebSocketMessage) {
        if (message.error == null) {
            recordingButtonState = Recording.ACTIVE
            // The returned result plus ".mp4" is the file name passed to the listener, e.g. "abc"
            // gives "abc.mp4".
            val name = message.result.toString() + ".mp4"
            CallContainerFragment.eventsListener?.recordingFilename(name)
        } else {
            RuntimeException("CallFragment start recording callback ${message.error}").logCs()
            // This branch runs only when error is non-null, so the assertion holds.
            handleStartRecordingError(message.error!!)
            handleRecordingStateChange()
        }
        updateRecordingButtonState()
    }

    fun handleStopRecordingCallback(message: WebSocketMessage) {
        // A "not recording" error means nothing is left to stop, so the button goes back to
        // ENABLED like a success.
        if (message.error?.isNotRecording() == true) {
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

    internal fun isRoomLocked() = isRoomLocked
    internal fun getCallCode() = callCode
    internal fun getChatMessages() = chatMessages
    internal fun getDragRenderer() = dragLayout.renderer
    internal fun getLocalRenderer() = getRendererForChannel("sender")
    /**
     * Returns the first channel other than the local "sender", or "" when there is none.
     */
    internal fun getNonSenderChannel() = participantChannels.firstOrNull { it != "sender" }.orEmpty()
    internal fun getOwnChannel() = ownChannel
    internal fun getParticipantAvatars() = participantAvatars
    internal fun getParticipantColors() = participantColors
    internal fun getReconnectionTimeout() = reconnectionTimeout
    internal fun isKeyboardVisible() = getKeyboardHeight() > 0
    internal fun isChatVisible() = chatView.isVisible()
    fun isIncomingQueueVisible() = requireView().findViewById<TextView>(R.id.incoming_queue_text)?.isVisible() ?: false
    internal fun isTransparentChatVisible() = chatView == requireView().findViewById<View>(R.id.chat_transparent) && chatView.isVisible()
    internal fun isTabletLandscapeChatVisible() = isTabletLandscape() && isChatVisible()
    internal fun getRendererForChannel(channel: String) = participantLayouts[channel]?.renderer
    /**
     * Right-aligns the stripe: with a 1080 px screen, a 600 px stripe and a right side of 32, x =
     * 448.
     */
    fun getStripeX() = (requireContext().getRealScreenSize().x - requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).width).toFloat() - getStripeRightSide()
    fun getStripeY(): Float {
        // Fullscreen with tablet landscape chat also clears the navigation bar; outside fullscreen
        // the bottom buttons and margin are cleared; fullscreen without that chat subtracts
        // nothing more.
        var sizeY = requireContext().getRealScreenSize().y - requireContext().getCallStripeSize().toFloat()
        if (fullscreen && isTabletLandscapeChatVisible())
            sizeY -= requireContext().getNavigationBarSize().y
        else if (!fullscreen) sizeY -= getBottomButtonsHeight() + requireContext().getBiggerMargin()
        return sizeY
    }

    // Compares the dot-separated parts in order and returns the older of the two versions
    fun getOlderProtocolVersion(oldest: String, protocolVersion: String): String {
        // Parts are compared as strings, in order; the first unequal part decides. With oldest
        // "1.2" and protocolVersion "1.3", "2" < "3", so "1.2" is returned. An empty oldest takes
        // protocolVersion as is.
        if (oldest.isEmpty())
            return protocolVersion

        val parts = protocolVersion.split(".")
        for ((index, rev1) in oldest.split(".").withIndex()) {
            if (parts.size > index && rev1 < parts[index]) {
                return oldest
            } else if (parts.size > index && rev1 > parts[index]) {
                return protocolVersion
            }
        }
        // When every part of oldest matches, protocolVersion is returned, so "1.2" against "1.2.1"
        // gives "1.2.1".
        return protocolVersion
    }

    internal fun onCallTimeoutChanged(message: WebSocketMessage) {
        // A null time hides the countdown and resets it to HIDDEN, so the next non-null time can
        // show it again.
        if (message.time == null) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeOut()
            multipartyCountdownStatus = MultipartyCountdown.HIDDEN
        } else if (multipartyCountdownStatus == MultipartyCountdown.HIDDEN) {
            multipartyCountdownStatus = MultipartyCountdown.SHOWN
            // The time arrives in milliseconds; integer division truncates, so 90000 gives 90 and
            // 1500 gives 1.
            multipartyCountdownSeconds = message.time!! / 1000

            requireView().findViewById<TextView>(R.id.multiparty_countdown).text =
                Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown),
                    multipartyCountdownSeconds.formatTime()))
            requireView().findViewById<TextView>(R.id.multiparty_countdown).x = getMultipartyCountdownX()
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeIn()
        }
    }

    internal fun fullscreenToggled(isEnabled: Boolean) {
        // Returns before touching any views once the parent is destroyed.
        if (parentFragment.isDestroyed)
            return

        fullscreen = isEnabled
        if (fullscreen) {
            actions_layout.fadeOut()
            controlbar_layout.fadeOut()
            controlbar_gradient.fadeOut()
        } else {
            // When leaving fullscreen, controls stay hidden while the chat is shown.
            if (!chatView.isVisible()) {
                if (parentFragment.isFullFragmentMode) controlbar_gradient.fadeIn()
                controlbar_layout.fadeIn()
                actions_layout.fadeIn()
            }
        }

        // In fullscreen portrait the top bar sits below the cutout; in landscape at 0; otherwise
        // below the status bar plus the tiny margin, e.g. 63 + 8 = 71.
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

    fun localCameraEnabled(isVisible: Boolean) {
        isSelfieVisible = isVisible
        dragLayout.beVisibleIf(isVisible)
    }

    fun localCameraToggled(isEnabled: Boolean) {
        // Enabling does not show dragLayout again; only localCameraEnabled does that.
        if (!isEnabled) {
            isSelfieVisible = false
            dragLayout.beInvisible()
        }
        getDragRenderer().beVisibleIf(isEnabled)
        // Progress dots are shown while the camera is off and gone while it is on.
        dragLayout.findViewById<FrameLayout>(R.id.video_progress_dots_holder).beGoneIf(isEnabled)
        updateVideoView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAppContext = context.applicationContext
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleOrientation(false)
        updateTimerVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so the chat messages and participant maps
        // are kept.
        retainInstance = true
        initVariables()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        holder = inflater.inflate(R.layout.grv_fragment_call, container, false)!!
        // This fragment must be hosted in a CallContainerFragment, or this cast throws.
        parentFragment = getParentFragment() as CallContainerFragment
        updateTimerVisibility()
        return holder!!
    }

    override fun onDestroy() {
        super.onDestroy()
        waitingView?.stopDots()
    }

    companion object {
        /**
         * Kept in the companion object, so the map is shared by every instance and outlives any
         * one fragment.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
    }
}
