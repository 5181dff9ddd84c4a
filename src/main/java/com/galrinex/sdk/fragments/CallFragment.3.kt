package com.galrinex.sdk.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getControlbarHeight
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getLargerScreens
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getNormalMargin
import com.galrinex.sdk.extensions.getPortrait
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.getSwWidth
import com.galrinex.sdk.extensions.getUsableScreenSize
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.ui.BasicCodeWaitingView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.UIUtils

class CallFragment : Fragment() {

    companion object {
        /**
         * Held in the companion object, so it is shared by every CallFragment instance and
         * outlives any single view. It is keyed by channel id, and "sender" is the local channel.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
    }

    private lateinit var mAppContext: Context

    private var isFragmentVisible = false
    private var fullscreen = false
    private lateinit var dragLayout: DragLayout
    private var maximizedLayout: StaticLayout? = null
    private var isChatDisabled = false
    private lateinit var chatView: ChatView
    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private lateinit var parentFragment: CallContainerFragment
    private var chatMessages = ArrayList<ChatMessage>()
    private var participantAvatars = HashMap<String, ChatAvatar>()
    private var calleeBackgroundUrl = ""
    private var wasChatBottomMarginSet = false

    /**
     * Right offset for the stripe is the normal margin, plus any landscape padding, plus the
     * sidebar chat width. For example, 16 + 48 + 640 = 704 px.
     */
    private fun getStripeRightSide(): Int {
        var landscapePadding = 0
        val normalMargin = requireContext().getNormalMargin().toInt()
        // Extra padding applies only on a non-large screen in landscape, in full fragment mode and
        // outside fullscreen.
        if (requireContext().getLandscape() && !(context as Activity).getLargerScreens() &&
            parentFragment.isFullFragmentMode() && !fullscreen) {
            // Before Q the padding is always added. From Q on it is added only when the navigation
            // bar has a width that differs from the screen width.
            landscapePadding = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                (requireContext().getNavigationBarSize().x != 0 && requireContext().getNavigationBarSize().x != UIUtils.getScreenWidth(requireContext()))) {
                stripeLandscapePadding
            } else {
                0
            }
        }
        return normalMargin + landscapePadding + sidebarChatWidth
    }

    private var sidebarChatWidth = 0

    // Top offset depends on fullscreen mode and whether the transparent chat is shown
    private fun getTopY(): Float {
        // Parses as fullscreen ? activityMargin : statusBar + (transparent chat ? normalMargin :
        // controlbarHeight).
        return if (fullscreen) requireContext().getActivityMargin() else requireContext().getStatusBarHeight() +
                if (isTransparentChatVisible) requireContext().getNormalMargin() else requireContext().getControlbarHeight()
    }

    /**
     * Each read inflates a ViewStub, and a stub can be inflated only once, so read this at most
     * once per view.
     */
    private val waitingView: WaitingView
        get() {
            val directWaiting = requireView().findViewById<ViewStub>(R.id.direct_waiting)
            val freeCodeWaiting = requireView().findViewById<ViewStub>(R.id.basic_waiting)
            // The basic waiting view needs parentFragment before setFragment is called on it.
            val view = if (parentFragment.isDirectCode()) directWaiting.inflate() else {
                (freeCodeWaiting.inflate() as BasicCodeWaitingView)
                    .also { it.parentFragment = parentFragment }
            }
            return (view as WaitingView).also { it.setFragment(parentFragment) }
        }

    private fun goToChat() {
        logCs("CallFragment goToChat")
        parentFragment.checkProximitySensor()
        if (isTabletLandscape){
            // On a tablet in landscape the sidebar takes a third of the screen width, so a 1920 px
            // wide screen gives 640 px.
            requireView().findViewById<View?>(R.id.chat_sidebar)?.layoutParams?.width = requireContext().getMetrics().widthPixels / 3
            updateSidebarChatWidth(requireContext().getMetrics().widthPixels / 3)
            dragRenderer.toggleForceFit(true)
            maximizedRenderer.toggleForceFit(true)
            maximizedRenderer.requestLayout()
        }
        else {
            toggleMultipartyStripeVisibility(false)
            requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(0f)
            val controlBarGradient = requireView().findViewById<ImageView>(R.id.controlbar_gradient)
            controlBarGradient.fadeOut()
            // On phones the chat is shown at once only after its bottom margin was set. Otherwise
            // the layout listener below shows it after setting the margin.
            if (wasChatBottomMarginSet) {
                chatView.beVisible()
            }
        }
        parentFragment.shouldHideUINext(isTabletLandscape)
        recheckCornerItems()
        val imageView = requireView().findViewById<ImageView>(R.id.button_chat)
        imageView.setImageResource(R.drawable.grv_ic_chat_active)
        val chatPulseIcon = requireView().findViewById<ImageView>(R.id.button_chat_pulse)
        chatPulseIcon.clearAnimation()
        chatPulseIcon.beInvisible()
        imageView.isActivated = true
        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = true
        if (::dragLayout.isInitialized) {
            dragLayout.recalculatePosition()
        }
        // Added on every call and not removed here. It stores itself in chatLayoutListener on each
        // layout pass.
        requireView().findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    chatLayoutListener = this
                    if (!isFragmentVisible) return
                    val keyboardVisible = this@CallFragment.isKeyboardVisible
                    // Reference comparison. The transparent chat hides the call actions while the
                    // keyboard is up.
                    if (chatView == requireView().findViewById<View>(R.id.chat_transparent)) {
                        requireView().findViewById<View>(R.id.call_actions).beGoneIf(keyboardVisible)
                        parentFragment.checkProximitySensor()
                    } else {
                        if (requireView().findViewById<View>(R.id.call_inner_frame) == null) return
                        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable =
                            keyboardVisible
                        // The maximized view fills the width left beside the sidebar, so 1920 −
                        // 640 gives 1280 px.
                        maximizedLayout!!.layoutParams.width =
                            context!!.getUsableScreenSize().x - chatView.width
                        maximizedRenderer.recheckScaleType()
                        updateSidebarChatWidth(chatView.width)
                        val stripe = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                        if (stripe.isVisible) {
                            requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                                .animate().x(stripeX)
                        }
                    }
                    setBottomChatMargin()
                    chatView.beVisible()
                }
            }
        )
    }

    private fun goToPlaystore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppContext.packageName)))
    }

    private fun grabAvatar(channelId: String) {
        logCs("CallFragment grab avatar of channel $channelId")
        if (!isChatDisabled) {
            // No snapshot is needed once the avatar is already an image.
            if (participantAvatars.containsKey(channelId)) {
                val chatAvatar = participantAvatars[channelId]
                if (chatAvatar!!.isImage) {
                    return
                }
            }
            // The no-argument Handler uses the calling thread's Looper. After 2 s the participant
            // may have left or the parent may be destroyed, so both are rechecked.
            Handler().postDelayed({
                if (!parentFragment.isDestroyed && participantLayouts.containsKey(channelId)) {
                    takeRendererSnapshot(channelId)
                }
            }, 2000)
        }
    }

    private fun handleMirrors() {
        participantLayouts.forEach {
            val channel = it.key
            // Only the local "sender" renderer is mirrored, and only while the front camera is
            // active.
            it.value.renderer.setMirror(if (channel == "sender") parentFragment.peerController.isFrontCamera() else false)
        }
        if (isMultiparty) {
            dragLayout.renderer.setMirror(parentFragment.peerController.isFrontCamera())
        }
    }

    private fun handleOrientation(fullscreenInvocation: Boolean) {
        logCs("CallFragment orientation set to ${if (requireContext().getPortrait()) "portrait" else "landscape"}")
        // The tablet path needs a smallest width of at least 600 dp and a chat sidebar in the
        // layout.
        if (requireContext().getSwWidth() >= 600 && requireView().findViewById<View>(R.id.chat_sidebar) != null) {
            val textColor = requireView().findViewById<View?>(R.id.chat_sidebar)?.findViewById<Button?>(R.id.chat_screen_send_btn)
            textColor?.setTextColor(ContextCompat.getColor(requireContext(), R.color.grv_galrinex_green))
            // Read before chatView is reassigned, because it must reflect the chat that was open
            // before rotation.
            val isChatVisibleOnTablet = !fullscreenInvocation && isFragmentVisible && chatView.isVisible
            chatView = if (requireContext().getLandscape()) {
                requireView().findViewById(R.id.chat_sidebar)
            } else {
                requireView().findViewById(R.id.chat_transparent)
            }
            // Both chat views are hidden and the layout reset. The chat is then reopened in the
            // view for the new orientation if it had been open.
            if (isFragmentVisible) {
                (requireView().findViewById<View>(R.id.chat_sidebar) as ChatView).setTransparent(false)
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
        chatView.setCallFragment(this)
        chatView.addChatMessages(chatMessages)
        setupPaddings()
        recheckScaleTypes()
        // dragLayout is lateinit and may not be set yet.
        if (!fullscreenInvocation && isFragmentVisible && ::dragLayout.isInitialized) {
            dragLayout.setFullscreen(fullscreen)
            refreshDragLayoutPosition()
        }
        val recorderIndicator = requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        recorderIndicator.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    moveRecordingOrReportIndicatorX()
                    // One-shot listener that removes itself after the first layout pass.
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
        setupCalleeBackground(calleeBackgroundUrl)
    }
}
