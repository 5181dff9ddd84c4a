package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.navigationBarBottom
import com.galrinex.sdk.extensions.navigationBarHeight
import com.galrinex.sdk.extensions.navigationBarRight
import com.galrinex.sdk.extensions.navigationBarSize
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.realScreenSize
import com.galrinex.sdk.extensions.smallMargin
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.model.defaultBackroundUrl
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import java.util.HashSet
import java.util.concurrent.TimeUnit

class CallFragment : Fragment() {

    /**
     * HIDDEN ends a running countdown at its next tick.
     */
    enum class MultipartyCountdown {
        HIDDEN, SHOWN, TICKING
    }

    companion object {
        // Layouts keyed by channel, shared by all fragment instances
        private var participantLayouts: MutableMap<String, CallLayout> = hashMapOf()
        private var stripeLayouts: MutableMap<String, CallLayout> = hashMapOf()

    }

    private lateinit var parentFragment: CallContainerFragment

    private var fullscreen = false
    private var maximizedChannel = ""
    private var maximizedLayout: StaticLayout? = null

    private lateinit var dragLayout: DragLayout
    private lateinit var chatView: ChatView

    private var waitingView: WaitingView? = null

    private var disconnectedIds = HashSet<String>()
    private var participantColors = hashMapOf<String, Int>()

    private var callee: DirectUser? = null
    private var calleeBackgroundUrl: String = ""

    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN
    private var multipartyCountdownSeconds: Int = 0

    private fun releaseMaximizedRenderer() {
        "CallFragment releasing maximized renderer".logCs()
        parentFragment.peerController.releasePeerConnectionRenderer(
            getReceiverPeerConnectionChannel(maximizedChannel), maximizedRenderer)
    }

    /**
     * Order matters. A non-sender layout is maximized before the sender layout is released, so the
     * maximized view never points at a released layout.
     */
    private fun releaseSenderLayout() {
        // If the sender is maximized in a multiparty call - maximize a non-sender layout instead
        if (isMultiparty() && isSenderMaximized()) {
            maximizeStaticLayout(getNonSenderChannel())
        }
        // Throws if no "sender" layout is registered, so callers must only call this once the
        // sender layout exists.
        val staticLayout = participantLayouts["sender"]!!
        staticLayout.release()
    }

    private fun remoteMediaStreamChanged() {
        updateMaximizedRendererColor()
    }

    /** showRemoteProblems() is executed only if the channel is still marked as disconnected */
    private fun remoteProblemStarted(channelKey: String) {
        // If the fragment has no activity, the check is dropped. The check runs when the UI thread
        // executes it, so a recovery in the meantime cancels it.
        activity?.runOnUiThread {
            if (disconnectedIds.contains(channelKey)) {
                showRemoteProblems(channelKey)
            }
        }
    }

    /** Restores connection state and colors of the channel's layouts and hides
     * the reconnection warning once no channel is disconnected */
    private fun remoteProblemStopped(channelKey: String) {
        // Without the fragment attached and ICE connected, the channel stays in disconnectedIds
        // and nothing is restored.
        if (isAdded && CallContainerFragment.iceConnected) {

            disconnectedIds.remove(channelKey)
            participantLayouts[channelKey]?.hasConnection = true

            participantColors[channelKey]?.let {
                val isMaximized = participantLayouts[channelKey] == maximizedLayout
                // The participant colour is restored only when this channel is maximized and shows
                // no video. Otherwise the video covers the background.
                if (isMaximized && maximizedLayout != null && !maximizedLayout!!.hasVideo) {
                    participantLayouts[channelKey]
                        ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                        ?.let { holder ->
                            holder.background = ColorDrawable(it)
                        }
                }
            }

            stripeLayouts[channelKey]?.hasConnection = true

            participantColors[channelKey]?.let {
                stripeLayouts[channelKey]
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.let { holder ->
                        holder.background = ColorDrawable(it)
                    }
            }

            // The warning is hidden only after the last disconnected channel recovers.
            if (disconnectedIds.isEmpty()) {
                toggleReconnectionWarning(true, false)
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeOut()
                dragLayout.hasConnection = true
            }
            // The chat reflects connection state only in one-to-one calls, matching
            // showRemoteProblems.
            if (!isMultiparty()) {
                chatView.setConnectionStatus(true)
            }
        }
    }

    private fun setActiveMarkFrameInStripeLayout(senderKey: String) {
        stripeLayouts.forEach { (key, layout) ->
            layout.findViewById<ImageView>(R.id.static_video_maximized_marker).apply {
                updateActiveFrameForVideoMaximizedMarker(this)
                // Every stripe marker is refreshed, but only the layout keyed by senderKey shows
                // it. A key matching no layout hides all markers.
                beVisibleIf(key == senderKey)
            }
        }
    }

    private fun setDarkMaximizedBackground() {
        // Requires a maximized layout, otherwise this throws.
        maximizedLayout!!.findViewById<StaticLayout>(R.id.static_video_percent_layout).background =
            ColorDrawable(getDarkAvatarColor())
    }

    private fun setupCalleeBackground(url: String?) {
        url?.let { urlLet ->
            if (urlLet.isNotEmpty()) {
                // The URL is stored before the view lookup, so it is kept even if the image view
                // is absent. Null or empty URLs leave the current background as is.
                calleeBackgroundUrl = urlLet
                requireView().findViewById<ImageView>(R.id.direct_call_callee_background)?.let { imageView ->
                    imageView.beVisible()

                    // The image is decoded at the real screen size and centre-cropped, so it fills
                    // the screen.
                    val options = RequestOptions()
                        .centerCrop()
                        .override(requireContext().realScreenSize.x, requireContext().realScreenSize.y)

                    Glide.with(requireContext()).load(url).apply(options).into(imageView)
                }
            }
        }
    }

    /**
     * Runs a blocking OkHttp call with execute(), so it must be called off the main thread. Any
     * failure (network, null body, bad JSON) is logged and swallowed, and no logo or background is
     * set.
     */
    private fun setupCalleeBranding(url: HttpUrl, fragment: CallFragment) {
        try {
            val request = Request.Builder()
                .url(url)
                .build()

            val response = OkHttpClient().newCall(request).execute()
            val gson = Gson()
            val json = response.body()!!.string()
            fragment.callee = gson.fromJson(json, DirectUser::class.java)

            // UI updates are skipped once the parent fragment is destroyed.
            if (!fragment.parentFragment.isDestroyed) {
                fragment.activity?.runOnUiThread {
                    fragment.setupCalleeLogo(fragment.callee?.logoUrl)
                    fragment.setupCalleeBackground(
                        fragment.callee?.backgroundImageUrl ?: defaultBackroundUrl()
                    )
                }
            }
        } catch (e: Exception) {
            e.logCs()
        }
    }

    private fun setupCalleeLogo(url: String?) {
        url?.let { urlLet ->
            if (urlLet.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.direct_call_callee_avatar)?.let { imageView ->
                    imageView.beVisible()
                    Glide
                        .with(requireContext())
                        .load(url)
                        .into(imageView)
                }
            }
        }
    }

    private fun setupPaddings() {
        val navigationBarRight =
            if (
                requireContext().navigationBarRight &&
                parentFragment.isFullFragmentMode()
            ) {
                // Display rotation 1 is Surface.ROTATION_90. Only then, and only outside
                // fullscreen, does the right-side navigation bar get right padding. A missing
                // display falls back to 0, which means no padding.
                val orientation = activity?.windowManager?.
                    defaultDisplay?.rotation ?: 0
                if (1 == orientation && !fullscreen)
                    requireContext().navigationBarSize.x
                else
                    0
            } else {
                0
            }
        val navigationBarBottom =
            if (parentFragment.isFullFragmentMode()) {
                // Outside full fragment mode the existing bottom padding is kept unchanged.
                requireContext().navigationBarHeight
            } else {
                requireView().findViewById<View>(R.id.call_actions).paddingBottom
            }

        requireView().findViewById<View>(R.id.call_actions).apply {
            setPadding(
                paddingLeft,
                requireContext().statusBarHeight,
                navigationBarRight,
                navigationBarBottom
            )
        }

        requireView().findViewById<View>(R.id.top_controlbar).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                navigationBarRight,
                paddingBottom
            )
        }

        requireView().findViewById<View>(R.id.chat_transparent).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                navigationBarRight,
                paddingBottom
            )
        }

        // This reduces to portrait || navigationBarBottom. The large margin is used unless the
        // device is in landscape with the navigation bar at the side.
        val margin = if (requireContext().portrait ||
            (!requireContext().portrait &&
                    requireContext().navigationBarBottom)) {
            requireContext().activityMargin
        } else {
            requireContext().smallMargin
        }

        requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).apply {
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                margin.toInt()
            )
        }

        ((requireView().findViewById<ImageView>(R.id.controlbar_gradient))
            .layoutParams as FrameLayout.LayoutParams).topMargin =
            requireContext().statusBarHeight
    }

    private fun setupWaitingView() {
        waitingView = getWaitingView()
        // getWaitingView() must return a view here, or this throws.
        waitingView!!.startDots()
    }

    private fun showRemoteProblems(channelKey: String) {
        if (isAdded && CallContainerFragment.iceConnected) {
            participantLayouts[channelKey]?.hasConnection = false
            stripeLayouts[channelKey]?.hasConnection = false

            stripeLayouts[channelKey]
                ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                ?.let { holder ->
                    holder.background = ColorDrawable(getDarkAvatarColor())
                }

            if (!isMultiparty()) {
                // In a one-to-one call the drag layout and the chat show the connection state too
                dragLayout.hasConnection = false
                chatView.setConnectionStatus(false)
            }

            toggleReconnectionWarning(false, false)

            // The maximized view is darkened, and the warning shown, only when the failing channel
            // is the maximized one.
            if (maximizedChannel == channelKey) {

                maximizedLayout?.hasConnection = false

                // Change background
                maximizedLayout
                    ?.findViewById<StaticLayout>(R.id.static_video_percent_layout)
                    ?.let { holder ->
                        holder.background = ColorDrawable(getDarkAvatarColor())
                    }

                // Show warning
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeIn()
            }
        }
    }

    private fun startMultipartyCountdown() {
        multipartyCountdownStatus = MultipartyCountdown.TICKING

        // Ticks once per second, starting one second after subscription. takeUntil checks the
        // status on each tick and still delivers the tick that sees HIDDEN, so the body can run
        // once more after hiding.
        parentFragment.bind(
            Observable.interval(1, TimeUnit.SECONDS)
                .timeInterval()
                .takeUntil { multipartyCountdownStatus == MultipartyCountdown.HIDDEN }
        ) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown)?.let {
                val timer = String.format(
                    getString(R.string.grv_peer_to_peer_countdown),
                    multipartyCountdownSeconds.formatTime()
                )
                // Parsed as HTML because the formatted string resource is rendered with its
                // markup.
                it.text = Html.fromHtml(timer)
            }

            // Decremented after display, so the first tick shows the starting value. For example,
            // 30 shows 30, then 29, and so on.
            multipartyCountdownSeconds--
        }
    }

    private fun streamsChanged() {
        // Nothing is touched after the parent is destroyed, because the views may be gone.
        if (parentFragment.isDestroyed) {
            return
        }

        checkKeepScreenOnState()
        dragLayout.setupElements()

        with(dragLayout) {
            // The progress dots show only before the call is established, while the sender is
            // maximized and has no video.
            findViewById<FrameLayout>(R.id.video_progress_dots_holder).beVisibleIf(
                !this@CallFragment.parentFragment.isCallEstablished && !hasVideo && isSenderMaximized()
            )
        }

        handleMirrors()
    }
}
