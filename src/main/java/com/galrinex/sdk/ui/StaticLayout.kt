/*
 * Shows one WebRTC video stream in a call, switching between the video renderer, a placeholder
 * image and progress dots. initialize must run first: it stores the activity and parent fragment,
 * then hands the renderer the event callbacks that report the first frame and resolution changes.
 * The hasVideo, hasConnection and containsLocalStream flags re-run checkRendererVisibility when
 * they change. View updates are posted to the activity's UI thread, so nothing happens while
 * activity is null. setIsOnStripe and setIsMaximized pick the display mode that sizing and
 * placeholder rules depend on.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.isRotationOK
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import org.webrtc.EglBase
import org.webrtc.RendererCommon

class StaticLayout
    @JvmOverloads
    constructor(
        context: Context,
        attributeSet: AttributeSet? = null
    ) : CallLayout(context, attributeSet) {

    var activity: Activity? = null

    private lateinit var mParentFragment: CallContainerFragment
    private var isOnStripe = false
    private var isMaximized = false

    // Callbacks passed to the renderer in initialize; they read mParentFragment, so they rely on
    // initialize having set it.
    private val staticRenderingEvents = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            activity?.runOnUiThread {
                logCs("[StaticLayout]: first frame rendered")
                hasVideo = true
                // Full alpha marks that a frame has rendered, which checkRendererVisibility tests.
                findViewById<FitRatioVideoRenderer>(R.id.static_video_surface_renderer).alpha = 1F
                stopProgressDots()
                mParentFragment.callFragment.checkKeepScreenOnState()
            }
        }

        override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
            logCs("[StaticLayout]: onFrameResolutionChanged")
            this@StaticLayout.hasVideo = true
            // When isRotationOK rejects the rotation, width and height are swapped, e.g. 1280x720
            // becomes 720 wide by 1280 high.
            val tmpWidth = if (this@StaticLayout.isRotationOK(rotation)) {
                width
            } else {
                height
            }
            val tmpHeight = if (this@StaticLayout.isRotationOK(rotation)) {
                height
            } else {
                width
            }
            activity?.runOnUiThread {
                mParentFragment.callFragment.updateMaximizedRendererColor()
                val placeholder = findViewById<ImageView>(R.id.static_video_placeholder)
                if (placeholder.isVisible()) {
                    findViewById<FitRatioVideoRenderer>(R.id.static_video_surface_renderer).beVisible()
                    findViewById<ImageView>(R.id.static_video_placeholder).beInvisible()
                }
                findViewById<FitRatioVideoRenderer>(R.id.static_video_surface_renderer).setupFrameResolution(tmpWidth, tmpHeight)
            }
            // On the stripe, landscape frames get a square box of the stripe size; portrait frames
            // keep the stripe height and scale the width, e.g. 720x1280 with a 200 stripe gives
            // 720/1280*200 = 112.
            if (isOnStripe) activity?.runOnUiThread {
                val callStripeSize = context.getCallStripeSize()
                if (tmpWidth > tmpHeight) {
                    layoutParams.height = callStripeSize
                    layoutParams.width = callStripeSize
                } else {
                    layoutParams.height = callStripeSize
                    layoutParams.width = (tmpWidth.toFloat() / tmpHeight * layoutParams.height).toInt()
                }
                requestLayout()
            }
        }
    }

    override val renderer: FitRatioVideoRenderer
        get() = findViewById(R.id.static_video_surface_renderer)

    override var hasVideo = false
        set(hasVideo) {
        logCs("StaticLayout: set has video $hasVideo")
        // Set only on change and never while the peer connection is closing, so calls made then
        // leave the old value in place.
        if (field != hasVideo && !PeerConnectionClient.isClosing) {
            field = hasVideo
            checkRendererVisibility()
        }
    }

    override var hasConnection = true
        set(hasConnection) {
        logCs("StaticLayout: set has connection $hasConnection")
        // The drawer is toggled on every call, even when the value is unchanged or a close is in
        // progress.
        renderer.glDrawer?.toggleBlackWhite(hasConnection)
        if (field != hasConnection && !PeerConnectionClient.isClosing) {
            field = hasConnection
            checkRendererVisibility()
        }
    }

    override var containsLocalStream = false
        set(containsLocalStream) {
        if (field != containsLocalStream && !PeerConnectionClient.isClosing) {
            field = containsLocalStream
            checkRendererVisibility()
        }
    }

    override fun initialize(
        activity: Activity?,
        fragment: CallContainerFragment,
        eglContext: EglBase.Context?,
        useSurfaceViewRenderer: Boolean
    ) {
        this.activity = activity
        mParentFragment = fragment
        // activity and mParentFragment are assigned first because the events given here read them.
        renderer.initialize(activity, eglContext, staticRenderingEvents, false, mParentFragment.isSecureCallScreen)
    }

    override fun release() {
        renderer.release()
        hasVideo = false
    }

    fun setIsOnStripe() {
        renderer.setIsOnStripe()
        isOnStripe = true
        // Starts as a square of the stripe size; the first frame resolution may reshape it.
        val callStripeSize = context.getCallStripeSize()
        layoutParams.height = callStripeSize
        layoutParams.width = callStripeSize
    }

    fun setIsMaximized() {
        isMaximized = true
        findViewById<ImageView>(R.id.static_video_placeholder).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        findViewById<ImageView>(R.id.static_video_placeholder).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun toggleMutedIconVisibility(visible: Boolean) {
        // The muted icon only appears on the stripe.
        findViewById<ImageView>(R.id.static_video_muted_icon).beVisibleIf(isOnStripe && visible)
    }

    fun stopProgressDots() {
        findViewById<ProgressDots>(R.id.static_video_progress_dots).stopProgress()
        findViewById<FrameLayout>(R.id.static_video_progress_dots_holder).beGone()
        // The placeholder stays when there is no video or the layout is not maximized.
        findViewById<ImageView>(R.id.static_video_placeholder).beVisibleIf(!hasVideo || !isMaximized)
        // 0xff makes that view's background fully opaque.
        findViewById<StaticLayout>(R.id.static_video_percent_layout).background.alpha = 0xff
    }

    private fun checkRendererVisibility() {
        activity?.runOnUiThread {
            // The renderer shows only with video plus either a connection or a local stream.
            renderer.beVisibleIf(this@StaticLayout.hasVideo && (hasConnection || containsLocalStream))
            val placeholder = findViewById<ImageView>(R.id.static_video_placeholder)
            // Once a frame has rendered and the call is established, the placeholder is shown
            // only while there is no video.
            if (renderer.alpha == 1F && mParentFragment.isCallEstablished) {
                placeholder.beVisibleIf(!hasVideo)
            } else {
                // && binds tighter than ||: on the stripe the placeholder always shows; otherwise
                // it shows only without video when maximized and the call is established.
                placeholder.beVisibleIf(isOnStripe || !hasVideo && isMaximized && mParentFragment.isCallEstablished)
            }
        }
    }
}
