/*
 * Shows the waiting screen for a call shared by code. It displays a link built from the channel
 * identifier, share, copy and SMS buttons, and a status line that alternates between two texts
 * until ICE connects. setParentFragment stores the fragment and wires the buttons, initCallParams
 * fills the code and link, viewAdded sets visibility from the user's token and pro flag, and
 * socketConnected starts the text timer. Once connectedToRoom writes the establishing text, the
 * timer leaves the status line alone.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beInvisibleIf
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.copyToClipboard
import com.galrinex.sdk.extensions.getNavigationBarWidth
import com.galrinex.sdk.extensions.getSmallerScreens
import com.galrinex.sdk.extensions.keepLabelsWithControls
import com.galrinex.sdk.extensions.px
import com.galrinex.sdk.extensions.sendSms
import com.galrinex.sdk.extensions.smsAvailable
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.callSharingRepository
import rx.Observable
import java.util.concurrent.TimeUnit

class BasicCodeWaitingView(
        context: Context, attrs: AttributeSet
) : WaitingView(context, attrs) {
    var callCode: String = ""

    init {
        // The word under the SMS button hides with it.
        keepLabelsWithControls()
    }

    /**
     * Each getter calls findViewById on every access, so no view is cached and each use looks the
     * view up again.
     */
    private val call_link_text: TextView get() = findViewById(R.id.call_link_text)
    private val call_link_header: TextView get() = findViewById(R.id.call_link_header)
    private val basic_waiting_progress_text: TextView get() = findViewById(R.id.basic_waiting_progress_text)
    private val call_sharing_buttons_frame: View get() = findViewById(R.id.call_sharing_buttons_frame)
    private val call_share_sms: ImageView get() = findViewById(R.id.call_share_sms)
    private val call_share_code_button: ImageView get() = findViewById(R.id.call_share_code_button)
    private val call_copy_to_clipboard: ImageView get() = findViewById(R.id.call_copy_to_clipboard)
    private val basic_waiting_layout_container: View get() = findViewById(R.id.basic_waiting_layout_container)
    private val basic_waiting_layout_center_holder: View get() = findViewById(R.id.basic_waiting_layout_center_holder)
    private val grv_basic_waiting_screen_progress_dots_holder: View get() = findViewById(R.id.grv_basic_waiting_screen_progress_dots_holder)

    /**
     * Copy and SMS actions use the fragment's shareableLink, not the text shown in call_link_text.
     */
    private val callLink: String
        get() = mParentFragment.shareableLink

    override fun initCallParams(params: CallConnectionParameters) {
        callCode = params.channelIdentifier
        // The shown link is the URL resource, a slash and the lowercased identifier, so an
        // identifier of AbC12 shows as .../abc12.
        call_link_text.text = "${string(R.string.grv_galrinex_url)}/${params.channelIdentifier.lowercase()}"
    }

    override fun connectedToRoom() {
        basic_waiting_progress_text.text = string(R.string.grv_call_activity_establishing_call)
    }

    override fun ringingStarted() {
    }

    override fun viewAdded() {
        call_share_sms.beVisibleIf(context.smsAvailable)

        // OR-ing keeps any paint flags already set while adding the underline.
        call_link_text.paintFlags = call_link_text.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        basic_waiting_progress_text.text = getWaitingText()
        // Without a token, the buttons and link hide and the header shows; with a token but no
        // pro, all three hide; with a token and pro, all three show.
        call_sharing_buttons_frame.beInvisibleIf(mParentFragment.userToken.isNullOrEmpty() || !mParentFragment.isUserPro)
        call_link_text.beInvisibleIf(mParentFragment.userToken.isNullOrEmpty() || !mParentFragment.isUserPro)
        call_link_header.beInvisibleIf(!mParentFragment.userToken.isNullOrEmpty() && !mParentFragment.isUserPro)
        // Passes whether a token exists as the isPro argument, so here a missing token leads to
        // the free-user header text.
        updateText(!mParentFragment.userToken.isNullOrEmpty())
    }

    override fun socketConnected() {
        bindTextSwitchTimer()
    }

    /**
     * The cast below needs the container's layout params to be FrameLayout.LayoutParams, or it
     * throws; landscape sets the right margin to the navigation bar width, the top padding to
     * px(8) and the landscape padding for the dots.
     */
    override fun arrangeLandscapeLayout() {
        (basic_waiting_layout_container.layoutParams as FrameLayout.LayoutParams).rightMargin = context.getNavigationBarWidth()
        basic_waiting_layout_container.setPadding(basic_waiting_layout_container.paddingLeft, basic_waiting_layout_container.px(8), basic_waiting_layout_container.paddingRight, basic_waiting_layout_container.paddingBottom)
        grv_basic_waiting_screen_progress_dots_holder.setPadding(0, 0, 0, grv_basic_waiting_screen_progress_dots_holder.context.getProgressDotsBottomPadding(false, ifFullScreen()))
        if (context.getSmallerScreens()) {
            // Moves up by px(48) from the current y, so each call shifts it again until
            // arrangePortraitLayout sets y back to 0.
            basic_waiting_layout_center_holder.y = basic_waiting_layout_center_holder.y - px(48)
        }
    }

    /**
     * Reverses the landscape setup: right margin 0, top padding px(48), portrait padding for the
     * dots and y back to 0.
     */
    override fun arrangePortraitLayout() {
        (basic_waiting_layout_container.layoutParams as FrameLayout.LayoutParams).rightMargin = 0
        basic_waiting_layout_container.setPadding(basic_waiting_layout_container.paddingLeft, basic_waiting_layout_container.px(48), basic_waiting_layout_container.paddingRight, basic_waiting_layout_container.paddingBottom)
        grv_basic_waiting_screen_progress_dots_holder.setPadding(0, 0, 0, grv_basic_waiting_screen_progress_dots_holder.context.getProgressDotsBottomPadding(true, ifFullScreen()))
        basic_waiting_layout_center_holder.y = 0f
    }

    private fun initListeners() {
        call_share_code_button.setOnClickListener {
            mParentFragment.shareCallCode()
        }

        call_copy_to_clipboard.setOnClickListener {
            context.copyToClipboard(callLink)
        }

        call_share_sms.setOnClickListener {
            context.sendSms(callLink)
            // After launching the SMS, tells the sharing repository that sharing is in front.
            callSharingRepository.notifySharingInFront(true)
        }
    }

    private fun View.setMargins(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
        // Views whose layout params carry no margins are left unchanged; any side not passed is
        // set to 0.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(left, top, right, bottom)
            requestLayout()
        }
    }

    /**
     * The non-pro branch also gives the header a bottom margin of px(-25), then picks the
     * free-user text when no token exists and the not-subscribed text when one does; a later true
     * call leaves that margin in place.
     */
    private fun updateText(isPro: Boolean) {
        call_link_header.text = if (isPro) context.getString(R.string.grv_call_activity_send_code_text) else {
            call_link_header.setMargins(bottom = px(-25))
            if (mParentFragment.userToken.isNullOrEmpty()) context.getString(R.string.grv_call_activity_send_code_text_for_free_user) else context.getString(R.string.grv_call_activity_send_code_text_for_not_subscribed_user)
        }
    }

    private fun getWaitingProgressText(isProUser: Boolean): String =
            if (!isProUser && CallContainerFragment.isGalrinexApp) {
                context.getString(R.string.grv_call_activity_progress_waiting_text_for_free_user)
            } else {
                context.getString(R.string.grv_call_activity_progress_waiting_text)
            }

    fun updateProStatus(isUserPro: Boolean) {
        call_sharing_buttons_frame.beInvisibleIf(!isUserPro)
        call_link_text.beInvisibleIf(!isUserPro)
        // Unlike in viewAdded, the header is always made visible here.
        call_link_header.beInvisibleIf(false)
        updateText(isUserPro)
        basic_waiting_progress_text.text = getWaitingProgressText(isUserPro)
    }

    private fun bindTextSwitchTimer() {
        // interval emits 0, 1, 2 and so on every 2500 ms, and timeInterval wraps each count, so
        // it.value is the tick count: at 2.5 s the notifications text shows, at 5 s the waiting
        // text shows again; takeUntil ends the stream when observeIceConnected emits.
        bind(Observable.interval(2500L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .takeUntil(callSharingRepository.observeIceConnected)
                .map { it.value.toInt() }) {
            // Once connectedToRoom has written the establishing text, the ticks stop changing the
            // line.
            if (basic_waiting_progress_text.text == string(R.string.grv_call_activity_establishing_call)) {
                return@bind
            }
            // Even tick values switch to the notifications text, odd values back to the waiting text.
            basic_waiting_progress_text.text = if (it % 2 == 0) string(R.string.grv_call_activity_progress_notifications_text) else getWaitingProgressText(mParentFragment.isUserPro)
        }
    }

    /**
     * The buttons respond only after this call, since their listeners are attached only here; the
     * center holder shows only when isOurApp is true.
     */
    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment
        basic_waiting_layout_center_holder.beVisibleIf(mParentFragment.isOurApp)
        initListeners()
    }
}
