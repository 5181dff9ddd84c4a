/*
 * Waiting screen for a direct-code call that keeps one progress label up to date as the connection
 * moves through its stages. The code text is filled in only when the channel identifier ends with
 * "@"; otherwise the whole code container is hidden. Once ringing has started, isRinging stops
 * later socket and room events from replacing the ringing text. The portrait and landscape
 * arrangements set the progress dots' bottom padding and the container's right margin next to the
 * navigation bar.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.getNavigationBarWidth
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters

class DirectCodeWaitingView(context: Context, attrs: AttributeSet): WaitingView(context, attrs) {
    /**
     * Becomes true in ringingStarted and is never set back to false in this class.
     */
    private var isRinging = false

    private val direct_waiting_progress_text: TextView get() = findViewById(R.id.direct_waiting_progress_text)
    private val direct_call_code_text: TextView get() = findViewById(R.id.direct_call_code_text)
    private val direct_waiting_layout_container: View get() = findViewById(R.id.direct_waiting_layout_container)
    private val grv_direct_waiting_screen_progress_dots_holder: View get() = findViewById(R.id.grv_direct_waiting_screen_progress_dots_holder)

    override fun viewAdded() {
        direct_waiting_progress_text.text = getWaitingText()
    }

    override fun initCallParams(params: CallConnectionParameters) {
        // Example: an identifier of "ABC@" is shown as "abc@".
        if (params.channelIdentifier.endsWith("@")) {
            direct_call_code_text.text = params.channelIdentifier.lowercase()
        } else
            direct_waiting_layout_container.beGone()
    }

    override fun ringingStarted() {
        isRinging = true
        direct_waiting_progress_text.text = string(R.string.grv_waiting_screen_direct_code_ringing_text)
    }

    override fun socketConnected() {
        // The locating text appears only while ringing has not begun.
        if (!isRinging)
            direct_waiting_progress_text.text = string(R.string.grv_waiting_screen_direct_code_locating_text)
    }

    override fun arrangePortraitLayout() {
        // Portrait padding uses the portrait variant of the dots padding, and the right margin is
        // cleared; the cast requires the container's parent to use FrameLayout parameters.
        grv_direct_waiting_screen_progress_dots_holder.apply { setPadding(0, 0, 0, context.getProgressDotsBottomPadding(true, ifFullScreen())) }
        (direct_waiting_layout_container.layoutParams as FrameLayout.LayoutParams).rightMargin = 0
    }

    override fun arrangeLandscapeLayout() {
        // In landscape the container is shifted left by the navigation bar's width so it does not
        // sit under the bar.
        grv_direct_waiting_screen_progress_dots_holder.apply { setPadding(0, 0, 0, context.getProgressDotsBottomPadding(false, ifFullScreen())) }
        (direct_waiting_layout_container.layoutParams as FrameLayout.LayoutParams).rightMargin = context.getNavigationBarWidth()
    }

    override fun connectedToRoom() {
        if (!isRinging)
            direct_waiting_progress_text.text = string(R.string.grv_call_activity_establishing_call)
    }

    fun callInQueue(queuePosition: Int) {
        // The queue position is formatted into the string resource. Unlike the other updates, this
        // one is not blocked by isRinging.
        direct_waiting_progress_text.text = resources.getString(R.string.grv_call_activity_queuing_galrinex_text, queuePosition.toString())
    }

}
