package com.galrinex.sdk.fragments

import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.model.response.ErrorResponse
import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.TopControlbar

class CallFragment: Fragment(){
    
    companion object {
        var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
        private var isRecording = false
        private var areChannelsSplit = false
        private var receiverPeerConnectionChannel = "sender"
    }
    
    // Fragment/views
    private lateinit var dragLayout: DragLayout
    private var maximizedLayout: StaticLayout? = null
    private lateinit var parentFragment: CallContainerFragment
    private var ownChannel = ""
    
    enum class Recording {
        DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA
    }
    
    // Recording
    private var recordingButtonState = Recording.ENABLED

    private var recordingIds = arrayOf<String>()

    private var maximizedChannel = ""
    private var participantChannels = ArrayList<String>()
    private var muteStates = HashMap<String, Boolean>()

    private fun initButtons() {
        requireView().findViewById<ImageView>(R.id.button_chat).setOnClickListener {
            // Taps count only while the actions layout is fully opaque, so they are ignored while
            // it is fading or hidden. The other control buttons use the same check.
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleChat()
        }
        
        requireView().findViewById<ImageView>(R.id.button_call_disconnect).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                parentFragment.disconnectIfAppropriate()
            }
        }
        
        requireView().findViewById<ImageView>(R.id.controlbar_speaker).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                parentFragment.peerController.toggleSpeaker()
                parentFragment.resetTimer()
            }
        }
        
        requireView().findViewById<ImageView>(R.id.button_disable_video_call).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleCameraState()
        }

        requireView().findViewById<ImageView>(R.id.button_disable_microphone).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleMute()
        }
        
        requireView().findViewById<ImageView>(R.id.controlbar_switch_camera).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f)
                toggleFrontRearCamera()
        }
        
        requireView().findViewById<ImageView>(R.id.controlbar_lock).setOnClickListener {
            // Room lock responds only for pro users.
            if (parentFragment.isUserPro && requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                toggleRoomLock()
            }
        }
        
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).setOnClickListener {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1.0f) {
                recordingClicked("focusing")
            }
        }

        requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).setOnClickListener {
            val text = requireView().findViewById<TextView>(R.id.call_recording_indicator_description)

            text.text = getRecordingIndicatorText()
            text.x = getRecordingDescriptionX()

            // A tap shows the description for 3 seconds, or hides it at once if it is already
            // visible.
            if (text.alpha == 0f) {
                text.fadeIn()
                text.postDelayed({
                    text.fadeOut()
                }, 3000)
            } else {
                text.fadeOut()
            }
        }

        requireView().findViewById<FrameLayout>(R.id.call_inner_frame).apply {
            setOnClickListener {
                activity?.hideKeyboard()
            }
            // setOnClickListener makes the view clickable, so this has to come after it. Otherwise
            // the inner frame would claim every touch.
            isClickable = false
        }

        requireView().findViewById<FrameLayout>(R.id.call_frame).setOnClickListener {
            parentFragment.toggleCallControlViewVisibility()
        }
        
        // The speaker toggle is shown only when there is more than one audio output to switch
        // between.
        requireView().findViewById<ImageView>(R.id.controlbar_speaker).beVisibleIf(parentFragment.peerController.audioOutputsCount() > 1)
    }

    private fun initDragLayout() {
        // A ViewStub can be inflated only once, so this method must run at most once for each
        // view.
        dragLayout =
            requireView().findViewById<ViewStub>(R.id.drag_layout_stub).inflate() as DragLayout

        markMaximizedDraglayout(false)

        participantChannels.add("sender")
        // The local preview is registered under the "sender" channel key.
        participantLayouts["sender"] = dragLayout

        logCs("CallFragment filling sender participantLayouts with $dragLayout")

        dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).setOnClickListener {
            toggleSelfie(getLayoutChannel(dragLayout))
        }

        parentFragment.bind(dragLayout.observePreviewPosition) {
            // The preview position can still change after the parent is destroyed, so corner items
            // are moved only while it is alive.
            if (!parentFragment.isDestroyed) {
                moveAllCornerItems()
            }
        }
    }

    private fun handleStartRecordingError(error: ErrorResponse) {
        logCs("Received start recording error ${error.code}")
        // Error codes not matched below leave the button state as it was.
        if (error.isOverQuota()) {
            activity?.let { activity -> activity.toast(R.string.grv_rec_quota_reached) }
            this.recordingButtonState = Recording.OVER_QUOTA
        } else if (error.isAlreadyRecording()) {
            this.recordingButtonState = Recording.ACTIVE
        } else if (error.isNotPro()) {
            this.recordingButtonState = Recording.DISABLED
            // Without pro access or an active call, recording cannot be used, so the control is
            // hidden but still takes up its space.
            requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
        } else if (error.isNotInCall()) {
            this.recordingButtonState = Recording.DISABLED
            requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
        } else if (error.isInternalError()) {
            this.recordingButtonState = Recording.ENABLED
        }
    }

    private fun initFragment() {
        requireView().findViewById<BottomControlsView>(R.id.call_actions).setParentFragment(
            parentFragment
        )

        initButtons()

        initDragLayout()

        if (!parentFragment.isFullFragmentMode) {
            requireView().findViewById<ImageView>(R.id.controlbar_gradient).beInvisible()
        }
        
        // Static layout init (the maximized view)
        maximizedLayout = (activity?.layoutInflater?.inflate(R.layout.grv_static_renderer_layout,
            requireView().findViewById<RelativeLayout>(R.id.call_statics_holder),
            false) as StaticLayout).apply {
            findViewById<ImageView>(R.id.static_video_placeholder).apply {
                beGone()
                setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.grv_avatar_large))
            }

            val videoLoadingBackground = findViewById<FrameLayout>(R.id.static_video_progress_dots_holder)
            videoLoadingBackground.beGone()

        }

        setDarkMaximizedBackground()

        // The layout is inflated without attaching so it gets the holder's layout params; it is
        // added here and only then marked as maximized.
        requireView().findViewById<RelativeLayout>(R.id.call_statics_holder).addView(maximizedLayout)
        maximizedLayout!!.setIsMaximized()
        // The maximized layout is kept under the empty-string key, beside "sender" and the
        // participant channels.
        participantLayouts[""] = maximizedLayout!!


        logCs("CallFragment filling empty participantLayouts with $maximizedLayout")

        parentFragment.fragmentCreated()

        handleOrientation(true)

        updateRecordingIndicatorY()

        refreshAppParticipants()

        requireView().findViewById<TextView>(R.id.multiparty_countdown).y = getTopY()
        checkKeepScreenOnState()

        requireView().findViewById<TopControlbar>(R.id.top_controlbar).setParentFragment(parentFragment)
    }

    private fun initSenderLayout() {
        activity?.let { activity ->
            parentFragment.rootEglBase?.eglBaseContext?.let { eglBaseContext ->
                participantLayouts["sender"]?.let {
                    it.initialize(activity, parentFragment, eglBaseContext, true)
                }
            }
        }
    }
    
    private fun initVariables() {
        logCs("CallFragment initVariables()")
        // The sender starts unmuted.
        muteStates["sender"] = false
        receiverPeerConnectionChannel = "sender"
        // The companion maps are shared by every instance of this fragment and outlive it, so they
        // are replaced here. This keeps layouts from an earlier call out of the new one.
        participantLayouts = HashMap()
        stripeLayouts = HashMap()
        isRecording = false
        areChannelsSplit = false
    }
    
    private fun handleRecordingStateChange() {
        CallContainerFragment.eventsListener?.recordingStateChanged(
            recordingIds.contains(ownChannel), isOtherSideRecording()
        )
    }
    
    private fun isOtherSideRecording(): Boolean {
        // True when some channel other than our own is recording. With own channel "a": ["a"]
        // gives false, ["b"] gives true, and ["a","b"] gives true, because two entries cannot both
        // be "a" unless one is repeated.
        return recordingIds.isNotEmpty() && (recordingIds.size >= 2 || !recordingIds.contains(ownChannel))
    }

    // The recording button is disabled when recording is not allowed or the quota has been reached
    private fun isRecordingButtonDisabled(): Boolean {
        return recordingButtonState == Recording.DISABLED || recordingButtonState == Recording.OVER_QUOTA
    }

    private fun isSenderMaximized(): Boolean {
        return maximizedChannel == "sender"
    }
}
