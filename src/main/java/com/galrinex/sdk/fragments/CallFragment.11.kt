package com.galrinex.sdk.fragments

import android.content.Context
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.dialogs.OutdatedProtocolVersionDialog
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getUsableScreenSize
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.model.accountUrl
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.userUrl
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.LeaveAMessageView
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView

internal class CallFragment : Fragment() {
    private lateinit var parentFragment: CallContainerFragment
    private var callee: DirectUser? = null
    private lateinit var mAppContext: Context
    private var holder: View? = null
    private lateinit var dragLayout: DragLayout

    /**
     * Null until showDragLayout or setupLeaveAMessage decides the selfie state.
     */
    private var isSelfieVisible: Boolean? = null

    private lateinit var chatView: ChatView
    internal var chatMessages = ArrayList<ChatMessage>()
    private var wasChatBottomMarginSet = false

    private var isFragmentVisible = false
    private var isAfterRotate = false

    internal var isRoomLocked = false

    internal var participantAvatars = HashMap<String, ChatAvatar>()
    internal var participantColors = HashMap<String, Int>()

    private var waitingView: WaitingView? = null
    private var maximizedLayout: StaticLayout? = null

    internal var callCode: String = ""
    internal var ownChannel: String = ""
    private var maximizedChannel = ""
    internal var reconnectionTimeout = 50

    private var screenSharingChannels = arrayListOf<String>()

    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    internal fun returnFromChat() {
        "CallFragment returnFromChat".logCs()
        parentFragment.showSystemUi()
        activity?.hideKeyboard()
        chatView.beGone()
        parentFragment.checkProximitySensor()
        updateSidebarChatWidth(0)
        if (isTabletLandscape()) {
            // On tablet landscape the chat sidebar collapses to zero width and the maximized video
            // takes the full usable screen width.
            view!!.findViewById<View>(R.id.chat_sidebar)?.layoutParams?.width = 0
            maximizedLayout!!.layoutParams.width = requireContext().getUsableScreenSize().x
            dragLayout.requestLayout()

            // Screen-sharing streams keep force-fit; only camera streams go back to normal
            // fitting.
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
        } else if (isMultiparty) {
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

        // Stop tracking chat list layout changes once the chat is closed.
        view!!.findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.removeOnGlobalLayoutListener(chatLayoutListener)
        view!!.findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = false
    }

    internal fun ringingReceived() {
        waitingView!!.ringingStarted()
        parentFragment.mediaPlayer?.start()
    }

    internal fun sendChatMessage(chatMessage: ChatMessage) {
        // The message is kept in the local list before it is handed to the parent to send.
        chatMessages.add(chatMessage)
        parentFragment.sendChatMessage(chatMessage)
    }

    internal fun setBottomChatMargin() {
        // The chat view is either the transparent overlay inside a FrameLayout or a view inside a
        // RelativeLayout, so the layout params cast must match which one it is.
        if (chatView == view!!.findViewById<View>(R.id.chat_transparent)) {
            val prevMargin = (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin = getChatBottomMargin()
            if (prevMargin != (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin) {
                // Relayout only when the margin actually changed, so repeated calls cost no extra
                // layout pass.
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

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        "CallFragment set menu visibility $menuVisible".logCs()
        // A rotation forces the fragment visible even if the menu is hidden. The first call after
        // a rotation neither inits nor releases renderers, and the flag is cleared at the end so
        // later calls behave normally.
        isFragmentVisible = menuVisible || isAfterRotate
        if (holder != null && !isAfterRotate) {
            if (isFragmentVisible) initFragment()
            else {
                releaseRenderers(true)
            }

        }
        isAfterRotate = false
    }

    internal fun setupCalleeBranding(username: String) {
        "CallFragment setup callee branding".logCs()
        val url = addPath(userUrl(), username)
        setupCalleeBranding(url)
    }

    internal fun setupLeaveAMessage(token: String?) {
        "CallFragment setupLeaveAMessage".logCs()
        val leaveMessageStub = view?.findViewById<ViewStub>(R.id.leave_message_stub)
        // An inflated ViewStub is removed from the hierarchy, so a null lookup here means the
        // message view was already set up. Then, as with a missing token or a destroyed parent,
        // the call just disconnects.
        if (token.isNullOrEmpty() || parentFragment.isDestroyed || requireView().findViewById<ViewStub>(R.id.leave_message_stub) == null) {
            parentFragment.disconnectWithoutBackgrounding()
            return
        }
        parentFragment.removeUiFlags()
        leaveMessageStub?.inflate()
        requireView().findViewById<LeaveAMessageView>(R.id.leave_message).run {
            setParentFragment(parentFragment)
            setMessage(callee?.leaveMessageIntro)
            setToken(token)
        }
        parentFragment.scheduleEndSound()

        // While leaving a message, the local camera preview is released and the selfie stays
        // hidden.
        getLocalRenderer()?.release()
        isSelfieVisible = false
        dragLayout.beInvisible()
    }

    internal fun setupRoomBranding(accountIdForBranding: String) {
        if (accountIdForBranding.isNotEmpty()) {
            val roomIdUrl = addPath(accountUrl(), accountIdForBranding)
            setupCalleeBranding(roomIdUrl)
        }
    }

    /**
     * Shows dragLayout with self selfie view.
     */
    internal fun showDragLayout() {
        // The selfie is shown only when the disable-video button exists and is not active. The
        // sender avatar is fetched either way.
        if (view!!.findViewById<ImageView>(R.id.button_disable_video_call) != null && !view!!.findViewById<ImageView>(R.id.button_disable_video_call).isActivated) {
            isSelfieVisible = true
            dragLayout.beVisible()
        }
        grabAvatar("sender")
    }

    internal fun showOutdatedVersionDialog() {
        OutdatedProtocolVersionDialog(mAppContext) { btnResult ->
            // Result 3 opens the Play Store and ends the call
            if (btnResult == 3) {
                goToPlaystore()
                parentFragment.disconnectWithoutBackgrounding()
            } else {
                CallContainerFragment.debugListener?.notifyOutdatedProtocol(btnResult)
            }
        }
    }

    companion object {

        /**
         * Shared by every CallFragment instance, not per call.
         */
        var isMultiparty = false
    }
}
