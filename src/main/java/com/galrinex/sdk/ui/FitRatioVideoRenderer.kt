/*
 * Shows a WebRTC video stream and picks its scaling mode, aspect-fill or aspect-fit, by comparing
 * the device orientation with the stream's orientation. The forceFit and isOnStripe flags can pin
 * the view to fit and block later changes. Call initialize once before frames arrive; it stores
 * the layout mode, sets up the GL drawer and applies the secure flag. After that,
 * setupFrameResolution runs on each new frame size to record the stream orientation, rescale the
 * view and, in drag or stripe mode, resize its layout params.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.getOrientationInt
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class FitRatioVideoRenderer(context: Context, attrs: AttributeSet) : SurfaceViewRenderer(context, attrs) {

    internal var isInit = false
    private var isDragLayout = false
    /**
     * Becomes true only through setIsOnStripe and is never cleared, so from then on setFit makes
     * no change.
     */
    private var isOnStripe = false

    var glDrawer: BlackWhiteGlRectDrawer? = null
    /**
     * When true, recheckScaleType and setFill do nothing, so the view stays in aspect-fit until
     * toggleForceFit(false).
     */
    var forceFit = false
        private set

    var activity: Activity? = null

    private var wasPreviewSetup = false

    // Orientation values: 1 = portrait, 2 = landscape
    var deviceOrientation : Int
    var streamOrientation : Int

    init {
        deviceOrientation = context.getOrientationInt()
        streamOrientation = Configuration.ORIENTATION_PORTRAIT
        // isOnStripe is still false here, so the view always starts in aspect-fit.
        setFit()
    }

    override fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        // isInit is set before super.init runs, so a second call does nothing even if super.init
        // threw and the exception was swallowed.
        if (!isInit) {
            isInit = true
            glDrawer = BlackWhiteGlRectDrawer()
            try {
                super.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, glDrawer)
            } catch (ignored: RuntimeException) {}
        }
    }

    /**
     * The drag flag must be stored before frames arrive, because setupFrameResolution reads it to
     * choose how to size the view.
     */
    fun initialize(activity: Activity?, sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?, isDragLayout: Boolean, isSecure: Boolean) {
        this.activity = activity
        this.isDragLayout = isDragLayout
        init(sharedContext, rendererEvents)
        setSecure(isSecure)
    }

    fun recheckScaleType() {
        if (forceFit) return

        // For example, a portrait device with a landscape stream (1 vs 2) gets fit, so the whole
        // frame shows with bars.
        if (deviceOrientation == streamOrientation) {
            setFill()
        } else {
            setFit()
        }
    }

    override fun release() {
        if (isInit) {
            isInit = false
            super.release()
        }
        // Cleared even when the renderer was never initialised.
        wasPreviewSetup = false
    }

    internal fun setFill() {
        if (!forceFit) {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }

    private fun setFit() {
        if (!isOnStripe) {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        }
    }

    fun setIsOnStripe() {
        setZOrderMediaOverlay(true)
        isOnStripe = true
        forceFit = true
        setFit()
    }

    fun setupFrameResolution(width: Int, height: Int) {
        var aspectRatio: Float

        // A square frame counts as landscape here.
        streamOrientation = if (width >= height) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        updateScaleType(streamOrientation)

        if (isDragLayout) {
            // For 1280x720 the aspect ratio is about 1.78, so height becomes this dimension and
            // width becomes height times 1.78; for 720x1280 (0.5625), width takes the dimension
            // and height becomes width divided by 0.5625.
            val parentWidth = resources.getDimension(R.dimen.grv_multiparty_stripe_height).toInt()
            aspectRatio = width.toFloat() / height.toFloat()
            if (aspectRatio > 1) {
                layoutParams.height = parentWidth
                layoutParams.width = (layoutParams.height * aspectRatio).toInt()
            } else {
                layoutParams.width = parentWidth
                layoutParams.height = (layoutParams.width / aspectRatio).toInt()
            }
        } else if (isOnStripe) {
            val size = context.getCallStripeSize()
            aspectRatio = width.toFloat() / height.toFloat()
            // A landscape frame gets a square of the stripe size and is cropped by fill; a
            // portrait frame keeps the stripe height and scales its width. A square frame takes
            // the else branch, so with a ratio of 1 it becomes a square with fit.
            if (width > height) {
                layoutParams.height = size
                layoutParams.width = size
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            } else {
                layoutParams.height = size
                layoutParams.width = (layoutParams.height * aspectRatio).toInt()
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            }
        }
    }

    fun toggleForceFit(enabled: Boolean) {
        // Calls that repeat the current value are ignored.
        if (enabled == forceFit) return
        forceFit = enabled
        if (forceFit) {
            setFit()
        } else {
            recheckScaleType()
        }
    }

    /**
     * The comparison uses the new orientation before it is stored, and setFill is still gated by
     * forceFit while setFit is gated by isOnStripe.
     */
    fun updateScaleType(orientation: Int) {
        if (deviceOrientation == orientation) {
            setFill()
        } else {
            setFit()
        }
        streamOrientation = orientation
    }
}
