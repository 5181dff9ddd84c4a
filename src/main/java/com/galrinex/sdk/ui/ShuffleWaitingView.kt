/*
 * A WaitingView variant that ignores the call lifecycle hooks and only lays itself out per
 * orientation and reveals its progress views. The portrait and landscape arrange methods run the
 * same three steps: set the header's bottom padding from a dimension, set the progress-dots
 * holder's bottom padding from getProgressDotsBottomPadding, and set the container's right margin.
 * They differ in which dimension they read, the orientation flag they pass, and whether the margin
 * is zero or the navigation bar width.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.navigationBarWidth
import com.galrinex.sdk.model.connection.CallConnectionParameters

internal class ShuffleWaitingView(context: Context, attrs: AttributeSet)
    : WaitingView(context, attrs) {

    /**
     * The WaitingView callbacks are left empty, so socket, ringing, room and parameter events
     * change nothing here.
     */
    override fun viewAdded() {
    }

    override fun socketConnected() {
    }

    override fun ringingStarted() {
    }

    override fun connectedToRoom() {
    }

    override fun initCallParams(params: CallConnectionParameters) {
    }

    override fun arrangePortraitLayout() {
        val headerPadding = resources.getDimension(R.dimen.grv_shuffle_padding).toInt()

        val headerContainer = findViewById<LinearLayout>(R.id.shuffle_header_container)

        // Only the bottom padding changes; the other three sides are read back and kept.
        headerContainer.setPadding(headerContainer.paddingLeft, headerContainer.paddingTop,
                headerContainer.paddingRight, headerPadding)

        val progressContainer = findViewById<RelativeLayout>(R.id.grv_shuffle_waiting_screen_progress_dots_holder)

        // true marks portrait, and ifFullScreen() is passed along so the helper can pick the
        // padding.
        val bottomPadding = progressContainer.context.getProgressDotsBottomPadding(true, ifFullScreen())

        progressContainer.setPadding(0, 0, 0, bottomPadding)

        // The cast requires the container's parent to be a FrameLayout; a zero right margin here
        // undoes the navigation bar margin set in landscape.
        val container = findViewById<RelativeLayout>(R.id.shuffle_waiting_layout_container)
        (container.layoutParams as FrameLayout.LayoutParams).rightMargin = 0
    }

    override fun arrangeLandscapeLayout() {
        val headerPadding = resources.getDimension(R.dimen.grv_shuffle_padding_small).toInt()

        val headerContainer = findViewById<LinearLayout>(R.id.shuffle_header_container)

        headerContainer.setPadding(headerContainer.paddingLeft, headerContainer.paddingTop,
                headerContainer.paddingRight, headerPadding)

        val progressContainer = findViewById<RelativeLayout>(R.id.grv_shuffle_waiting_screen_progress_dots_holder)

        // false marks landscape, so the helper gets the other orientation's case.
        val bottomPadding = progressContainer.context.getProgressDotsBottomPadding(false, ifFullScreen())

        progressContainer.setPadding(0, 0, 0, bottomPadding)

        // The right margin becomes navigationBarWidth, and portrait resets it to zero.
        val container = findViewById<RelativeLayout>(R.id.shuffle_waiting_layout_container)
        (container.layoutParams as FrameLayout.LayoutParams).rightMargin = context.navigationBarWidth
    }

    /**
     * Makes the progress text and dots holder visible; nothing in this class hides them again.
     */
    fun showProgress() {
        val progressText = findViewById<TextView>(R.id.shuffle_waiting_progress_text)
        progressText.beVisible()

        val progressDotsHolder = findViewById<RelativeLayout>(R.id.grv_shuffle_waiting_screen_progress_dots_holder)
        progressDotsHolder.beVisible()
    }
}
