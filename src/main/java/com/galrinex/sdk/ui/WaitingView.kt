/*
 * Abstract waiting screen whose subclasses supply the orientation layouts and call-state
 * callbacks. After inflation it lays itself out for the current orientation and starts the
 * progress dots. setFragment must then attach the container fragment, which runs viewAdded, binds
 * handlers to the ICE-connected and call-parameter streams of callSharingRepository and lays out
 * again. Configuration changes repeat the orientation choice.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.callSharingRepository

abstract class WaitingView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {
    /**
     * Reading this before setFragment throws UninitializedPropertyAccessException; ifFullScreen
     * checks isInitialized, but getWaitingText does not.
     */
    lateinit var mParentFragment: CallContainerFragment;

    abstract fun ringingStarted()
    abstract fun socketConnected()
    abstract fun connectedToRoom()
    protected abstract fun viewAdded()

    protected abstract fun arrangeLandscapeLayout()
    protected abstract fun arrangePortraitLayout()

    protected abstract fun initCallParams(callParams: CallConnectionParameters)

    /**
     * Chooses the portrait arrangement when context.portrait is true and the landscape one
     * otherwise.
     */
    private fun handleOrientation() {
        if (context.portrait) {
            arrangePortraitLayout()
        } else {
            arrangeLandscapeLayout()
        }
    }

    /**
     * Uses the product-specific connecting text only when the fragment reports isOurApp.
     */
    fun getWaitingText(): String =
            string(if (mParentFragment.isOurApp) R.string.grv_call_activity_connecting_galrinex_text
            else R.string.grv_call_activity_connecting_text)

    // Without an attached fragment the view is treated as full screen
    fun ifFullScreen(): Boolean =
            if (::mParentFragment.isInitialized) mParentFragment.isFullFragmentMode() else true

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        handleOrientation()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        handleOrientation()
        startDots()
    }

    fun setFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment
        viewAdded()

        callSharingRepository.observeIceConnected bind {
            // Only a true value stops the dots; false leaves them running.
            if (it) findViewById<ProgressDots>(R.id.progress_dots).stopProgress()
        }
        callSharingRepository.observeCallParams bind { initCallParams(it) }
        // Laid out again after viewAdded and the bindings, so the arrangement also covers anything
        // the subclass set up in viewAdded.
        handleOrientation()
    }

    fun startDots() {
        findViewById<ProgressDots>(R.id.progress_dots).startProgress()
    }

    fun stopDots() {
        findViewById<ProgressDots>(R.id.progress_dots).stopProgress()
    }
}
