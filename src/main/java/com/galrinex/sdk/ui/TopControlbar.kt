/*
 * Top call control bar that wires the share, speaker and switch-camera buttons to the parent
 * fragment and to call-control streams. setParentFragment must be called once layout params exist.
 * It stores the fragment, then binds streams that keep the buttons in sync until the bar detaches.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.keepLabelsWithControls
import com.galrinex.sdk.model.callControlsRepository

class TopControlbar
    @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
    ) : RxLayout(context, attrs) {

    lateinit var mParentFragment: CallContainerFragment

    init {
        // The words under the share, lock, switch-camera and speaker buttons hide with them.
        keepLabelsWithControls()
    }

    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment
        // Full-fragment mode pushes the bar below the status bar; the cast assumes FrameLayout
        // layout params.
        if (mParentFragment.isFullFragmentMode()) {
            (layoutParams as FrameLayout.LayoutParams).topMargin = context.getStatusBarHeight()
        }

        findViewById<ImageView>(R.id.controlbar_share).setOnClickListener { mParentFragment.shareCallCode() }

        // The initial state comes from the peer controller and the stream below updates it; the
        // speaker shows only with more than one audio output.
        findViewById<ImageView>(R.id.controlbar_speaker)
            .beVisibleIf(mParentFragment.peerController.audioOutputsCount() > 1)

        bind(callControlsRepository.observeAudioOutputsCount) { count ->
            findViewById<ImageView>(R.id.controlbar_speaker).beVisibleIf(count > 1)
        }

        bind(callControlsRepository.observeSpeakerEnabled) { enabled ->
            findViewById<ImageView>(R.id.controlbar_speaker).setImageResource(getSpeakerIcon(enabled))
        }

        bind(callControlsRepository.observeCameraEnabled) { enabled ->
            findViewById<ImageView>(R.id.controlbar_switch_camera).beVisibleIf(enabled)
            // The fragment also learns of each camera state change.
            mParentFragment.localCameraEnabled(enabled)
        }
    }

    private fun getSpeakerIcon(enabled: Boolean) =
            if (enabled) R.drawable.grv_ic_speaker_on else R.drawable.grv_ic_speaker_off

}
