/*
 * A floating, draggable video preview for a call that snaps to one of four corners. Dragging moves
 * the frame with the finger. On release, checkBounds picks the quadrant that holds the frame's
 * centre and saves it, and moveToPosition turns that corner into coordinates from margins, system
 * bars, the chat sidebar width and the fullscreen, multiparty and call-established flags. Each
 * placement is published on positionSubject. Renderer events for the first frame and for
 * resolution changes are handled on the activity's UI thread. The renderer is visible only while
 * there is video and there is either a connection or a local stream.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getBiggerMargin
import com.galrinex.sdk.extensions.getButtonSize
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.getControlbarHeight
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getLargerScreens
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarBottom
import com.galrinex.sdk.extensions.getNavigationBarHeight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getNormalMargin
import com.galrinex.sdk.extensions.getPortrait
import com.galrinex.sdk.extensions.getSmallMargin
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.getTinyMargin
import com.galrinex.sdk.extensions.isRotationOK
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.helpers.MySharedPrefs
import com.galrinex.sdk.utils.UIUtils
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Length of the snap animation in milliseconds.
 */
const val SNAP_ANIMATION_DURATION = 300L

/**
 * A touch whose down-to-up time is under this many milliseconds is also treated as a click.
 */
private const val CLICK_MAX_DURATION = 150

class DragLayout constructor(context: Context, attrs: AttributeSet? = null) : CallLayout(context, attrs) {

    lateinit var frame: View

    /**
     * Stream of corner changes; it is created in init only outside edit mode, so the layout editor
     * preview never builds it.
     */
    lateinit var observePreviewPosition: Observable<Position>
    lateinit var positionSubject: PublishSubject<Position>

    private var callEstablished = false
    private var multiparty = false
    internal var fullscreen = false

    private var activity: Activity? = null
    private var mFragment: CallContainerFragment? = null

    /**
     * Added to the right-side offset and taken off the usable width in checkBounds, so right-hand
     * corners stay left of a chat sidebar.
     */
    internal var sidebarChatWidth = 0

    /**
     * The callbacks post their work to the activity's UI thread before touching views or fragment
     * state; with no activity set, the work is dropped.
     */
    private val dragRenderingEvents = object : RendererCommon.RendererEvents {

        override fun onFirstFrameRendered() {
            activity?.runOnUiThread {
                hasVideo = true
                mFragment?.callFragment?.showDragLayout()
            }
        }

        override fun onFrameResolutionChanged(frameWidth: Int, frameHeight: Int, rotation: Int) {
            // Width and height are swapped when isRotationOK is false, so a 640x480 frame is
            // passed to the renderer as 480x640.
            val landscape = this@DragLayout.isRotationOK(rotation)

            val width = if (landscape) frameWidth else frameHeight
            val height = if (landscape) frameHeight else frameWidth

            activity?.runOnUiThread {
                val renderer = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)
                renderer.setupFrameResolution(width, height)
                mFragment?.callFragment?.refreshDragLayoutPosition()
            }
        }
    }

    init {
        if (!isInEditMode) {
            positionSubject = PublishSubject.create()
            observePreviewPosition = positionSubject.asObservable()
        }
    }

    /**
     * Gap kept below the preview in bottom corners. In fullscreen it is the activity margin
     * (single party only) plus the navigation bar height when the tablet landscape chat is
     * visible. Otherwise it adds the button size until the call is established, plus stripe,
     * button and bigger margin, with the navigation bar height as well in full fragment mode.
     * Multiparty adds the call stripe and a normal margin in both cases.
     */
    private fun getBottomHeight(): Int {
        var result = 0f

        if (fullscreen) {
            if (!context.getPortrait()) {
                activity!!.getLargerScreens()
            }

            if (!multiparty) {
                result += context.getActivityMargin()
            }

            mFragment?.let {
                if (it.callFragment.isTabletLandscapeChatVisible()) {
                    result += context.getNavigationBarSize().y
                }
            }
        } else {
            var margin = 0f
            if (!context.getPortrait()) {
                margin = if (!context.getNavigationBarBottom()) {
                    context.getSmallMargin()
                } else {
                    context.getActivityMargin()
                }
            } else {
                margin = context.getActivityMargin()
            }

            val regStripe = margin.toInt()
            if (!callEstablished) {
                result += context.getButtonSize()
            }

            // The expression after ?: and the catch branch give the same value, used when there is
            // no fragment or when querying it throws.
            result += try {
                mFragment?.let {
                    if (it.isFullFragmentMode()) {
                        regStripe + context.getButtonSize() + context.getNavigationBarHeight() + context.getBiggerMargin()
                    } else {
                        regStripe + context.getButtonSize() + context.getBiggerMargin()
                    }
                } ?: context.getButtonSize() + context.getNavigationBarSize().y + context.getActivityMargin() + context.getBiggerMargin()
            } catch (e: Exception) {
                context.getButtonSize() + context.getNavigationBarSize().y + context.getActivityMargin() + context.getBiggerMargin()
            }
        }

        if (multiparty) {
            result += context.getCallStripeSize()
            result += context.getNormalMargin()
        }
        return result.toInt()
    }

    /**
     * Returns the navigation bar width only in full fragment mode with the display at ROTATION_90;
     * in every other case it returns 0.
     */
    private fun getLandscapePadding(): Int {
        var value = 0
        if (isFullFragmentMode()) {
            val windowManager = (context as Activity).windowManager
            val rotation = windowManager?.defaultDisplay?.rotation ?: 0

            if (Surface.ROTATION_90 == rotation) {
                value = context.getNavigationBarSize().x
            }
        }

        return value
    }

    /**
     * Normal margin plus sidebar width. On landscape screens where getLargerScreens is false, in
     * full fragment mode and not fullscreen, it also adds getLandscapePadding. On Android Q and
     * later, that padding is added only when the bar width is neither 0 nor the full screen width.
     */
    private fun getRightSide(): Int {
        var value = context.getNormalMargin().toInt()

        if (context.getLandscape()) {
            if (!(context as Activity).getLargerScreens()) {
                if (isFullFragmentMode() && !fullscreen) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (context.getNavigationBarSize().x != 0 && context.getNavigationBarSize().x != UIUtils.getScreenWidth(context)) {
                            value += getLandscapePadding()
                        }
                    } else {
                        value += getLandscapePadding()
                    }
                }
            }
        }

        value += sidebarChatWidth
        return value
    }

    private fun getTopHeight(): Int {
        var result = 0f

        // Top corners sit at the very top until initialize has supplied both the activity and the
        // fragment.
        if (activity == null || mFragment == null) {
            return 0
        }

        // A top ad's height, when set, pushes every top placement down.
        if (CallContainerFragment.topAdHeight != 0) {
            result += CallContainerFragment.topAdHeight
        }

        if (fullscreen) {
            result +=  context.getActivityMargin()
            if (mFragment!!.callFragment.isTabletLandscapeChatVisible()) {
                result += context.getStatusBarHeight()
            }

            if (mFragment!!.callFragment.isIncomingQueueVisible()) {
                result += context.getStatusBarHeight() + context.getTinyMargin()
            }
        } else {
            if (mFragment!!.isFullFragmentMode()) {
                result += context.getStatusBarHeight() + context.getTinyMargin()
            }

            if (!mFragment!!.callFragment.isTransparentChatVisible()) {
                result += context.getControlbarHeight()
            } else {
                if (!mFragment!!.isFullFragmentMode()) {
                    result += context.getActivityMargin()
                }
            }

            if (mFragment!!.callFragment.isIncomingQueueVisible()) {
                result += context.getStatusBarHeight() + context.getTinyMargin()
            }
        }

        return result.toInt()
    }

    private fun isFullFragmentMode(): Boolean {
        mFragment?.let {
            if (it.isFullFragmentMode()) return true
        }

        return false
    }

    /**
     * Left corners use the normal margin for x, and right corners use layout width minus frame
     * width minus getRightSide. Top corners use getTopHeight, and bottom corners use layout height
     * minus frame height minus getBottomHeight. Example: a 1080 layout, a 300 frame and a right
     * side of 40 give x = 740.
     */
    private fun moveToPosition(animate: Boolean = true, delay: Long = 300) {
        val width = frame.width
        val height = frame.height

        context.getMetrics()
        var x = 0
        var y = 0

        when(position) {
            Position.TOP_LEFT -> {
                x = context.getNormalMargin().toInt()
                y = getTopHeight()
            }

            Position.BOTTOM_LEFT -> {
                x = context.getNormalMargin().toInt()
                y = this.height - height - getBottomHeight()
            }

            Position.BOTTOM_RIGHT -> {
                x = this.width - width - getRightSide()
                y = this.height - height - getBottomHeight()
            }

            Position.TOP_RIGHT -> {
                x = this.width - width - getRightSide()
                y = getTopHeight()
            }
        }

        // When not visible, no animation runs. A delayed jump is posted instead, and it applies
        // only if the layout is visible by the time it runs.
        val mayAnimate = animate && isVisible()

        frame.apply {
            if (mayAnimate) {
                animate().x(x.toFloat()).y(y.toFloat()).setDuration(SNAP_ANIMATION_DURATION).start()
            } else {
                postDelayed({
                    if (this@DragLayout.isVisible()) {
                        clearAnimation()
                        setX(x.toFloat())
                        setY(y.toFloat())
                    }
                }, delay)
            }
        }

        // The position is emitted on every call, even when the corner has not changed.
        notifyPositionChanged(position)
    }

    private fun notifyPositionChanged(newPosition: Position) {
        positionSubject.onNext(newPosition)
    }

    // Snaps the preview to the quadrant that contains the frame's centre
    fun checkBounds(animate: Boolean = true) {
        context.getMetrics()
        // Usable width leaves out the sidebar. A centre exactly on the horizontal midpoint matches
        // no branch, so the previous position is kept. A centre exactly on the vertical midpoint
        // counts as top. Example: width 1080, frame x 100 and width 300 give centerX 250, which is
        // below 540, so the frame goes to a left corner.
        val width = this.width - sidebarChatWidth
        val centerX = (frame.x + frame.width / 2)
        val centerY = (frame.y + frame.height / 2)
        val halfWidth = (width / 2).toFloat()

        if (centerX < halfWidth && centerY <= this.height / 2) {
            position = Position.TOP_LEFT
        }

        if (centerX < halfWidth && centerY > this.height / 2) {
            position = Position.BOTTOM_LEFT
        }

        if (centerX > halfWidth && centerY > this.height / 2) {
            position = Position.BOTTOM_RIGHT
        }

        if (centerX > halfWidth && centerY <= this.height / 2) {
            position = Position.TOP_RIGHT
        }

        // The chosen corner is stored in MySharedPrefs before the frame moves.
        MySharedPrefs(context).dragLayoutPosition = position
        moveToPosition(animate, 300)
    }

    private fun checkRendererVisibility() {
        activity?.runOnUiThread {
            // Example: video present, no connection but a local stream gives a visible renderer
            // and a hidden placeholder.
            val visible = hasVideo && (hasConnection || containsLocalStream)

            findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer).beVisibleIf(visible)
            findViewById<ImageView>(R.id.video_placeholder).beGoneIf(visible)
        }
    }

    /**
     * This setter and the other two below ignore unchanged values and any change while
     * PeerConnectionClient.isClosing, so visibility is not recomputed during teardown.
     */
    override var containsLocalStream: Boolean = true
        set(value) {
            if (field != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }

    override var hasConnection: Boolean = true
        set(value) {
            // The black-and-white toggle runs on every assignment, before the change-and-closing
            // guard.
            renderer.glDrawer?.toggleBlackWhite(value)

            if (field != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }

    override var hasVideo: Boolean = false
        set(value) {
            if (field != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }

    /**
     * The renderer is looked up on each access, and the !! requires it to be present in the
     * layout.
     */
    override val renderer: FitRatioVideoRenderer
        get() = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)!!

    /**
     * The activity and fragment stored here are needed for UI-thread posting and for every offset
     * calculation. The renderer is set up with the drag rendering events and the fragment's
     * secure-screen flag.
     */
    override fun initialize(activity: Activity?, fragment: CallContainerFragment, sharedContext: EglBase.Context?, toggleVideo: Boolean) {
        this.activity = activity
        this.mFragment = fragment

        val secureCallScreen = fragment.isSecureCallScreen
        (findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)).initialize(activity, sharedContext, dragRenderingEvents, true, secureCallScreen)
        // Assigning through the setter rechecks visibility only if the value actually changes.
        hasVideo = toggleVideo
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The closure holds the state for one gesture: the grab offset and the press start time.
        var xDelta = 0
        var yDelta = 0
        var start = 0L

        frame = findViewById(R.id.video_surface_renderer_frame)
        frame.setOnTouchListener(View.OnTouchListener { view, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDragged = true
                    val x = event.rawX
                    val y = event.rawY
                    // Offset between the view's position and the finger in raw screen coordinates,
                    // so a move keeps the grab point under the finger.
                    xDelta = (view.x - x).toInt()
                    yDelta = (view.y - y).toInt()
                    start = System.currentTimeMillis()
                }

                // Cancel is handled like up, so an interrupted drag still clears isDragged and
                // snaps to a corner.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    isDragged = false
                    // A short touch counts as a tap on the frame
                    val click = (System.currentTimeMillis() - start) < CLICK_MAX_DURATION
                    if (click) {
                        findViewById<FrameLayout>(R.id.video_surface_renderer_frame).performClick()
                    }

                    checkBounds(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    val x = event.rawX
                    val y = event.rawY
                    view.x = x + xDelta
                    view.y = y + yDelta
                }
            }

            // Returning true consumes every touch event on the frame.
            true
        })

        // The first placement waits for a layout pass, since frame sizes are unknown until then.
        refreshPreviewPosition()
    }

    /**
     * Returns true once the first child has a non-zero width, which is how refreshPreviewPosition
     * knows layout is done.
     */
    fun recalculatePosition(animate: Boolean = true, delay: Long = 300): Boolean {
        val container = getChildAt(0)

        moveToPosition(animate, delay)
        notifyPositionChanged(position)

       return container.width > 0
    }

    fun refreshPreviewPosition(animate: Boolean = true) {
        // The listener stays registered until a layout pass in which an activity is set and
        // recalculatePosition reports a laid-out child; then it removes itself.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                activity?.let {
                    if (recalculatePosition(animate, 300)) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        })
    }

    override fun release() {
        renderer.release()

        // Assigning through the setter hides the renderer unless the change is ignored because the
        // connection is closing.
        hasVideo = false
    }

    fun setCallEstablished() {
        // Only the first call recalculates, since getBottomHeight drops the extra button gap once
        // the call is established.
        if (!callEstablished) {
            callEstablished = true
            recalculatePosition()
        }
    }

    fun setupElements() {
        findViewById<ImageView>(R.id.video_placeholder).layoutParams.apply {
            val renderer = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)
            width = renderer.width
            height = renderer.height
        }

        findViewById<FrameLayout>(R.id.video_progress_dots_holder).layoutParams.apply {
            val renderer = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)
            width = renderer.width
            height = renderer.height
        }

        val progress = findViewById<ProgressDots>(R.id.video_progress_dots)
        if (progress.isVisible()) {
            progress.startProgress()
        } else {
            progress.stopProgress()
        }
    }

    fun toggleFullscreen(fullscreen: Boolean) {
        // Recalculates even when the value is unchanged, unlike toggleMultiparty.
        this.fullscreen = fullscreen
        recalculatePosition()
    }

    fun toggleMultiparty(multiparty: Boolean) {
        if (multiparty != this.multiparty) {
            this.multiparty = multiparty
            recalculatePosition()
        }
    }

    override fun toggleMutedIconVisibility(show: Boolean) {
        findViewById<ImageView>(R.id.video_muted_icon).beVisibleIf(show)
    }

    /**
     * These live in the companion, so every DragLayout shares the drag flag and the current
     * corner. isDragged is true from touch down until up or cancel.
     */
    companion object {
        internal var isDragged = false

        internal var position = Position.TOP_RIGHT
    }

    /**
     * Indexes run from 1 to 4; getPosition throws NoSuchElementException for any other index
     * because it uses first with a predicate.
     */
    enum class Position(val index: Int) {
        TOP_RIGHT(1), TOP_LEFT(2), BOTTOM_RIGHT(3), BOTTOM_LEFT(4);

        companion object {
            fun getPosition(index: Int): Position {
                return values().first { it.index == index }
            }
        }
    }
}
