/*
 * Keeps the microphone and camera buttons in step with the call controls repository.
 * setParentFragment stores the fragment and subscribes to both enabled streams, so the buttons
 * follow the repository only after it is called.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.keepLabelsWithControls
import com.galrinex.sdk.model.callControlsRepository
import android.widget.ImageView

class BottomControlsView(
        context: Context, attrs: AttributeSet
) : RxLayout(context, attrs) {

    lateinit var mParentFragment: CallContainerFragment

    init {
        // The word under the chat button hides and dims with it.
        keepLabelsWithControls()
    }

    private val button_disable_microphone: ImageView get() = findViewById(R.id.button_disable_microphone)
    private val button_disable_video_call: ImageView get() = findViewById(R.id.button_disable_video_call)

    /**
     * When enabled, the light crossed icon is chosen; when disabled, the dark one.
     */
    @DrawableRes
    private fun getAudioIcon(enabled: Boolean) =
            if (enabled) R.drawable.grv_ic_mic_crossed_light else R.drawable.grv_ic_mic_crossed_dark

    @DrawableRes
    private fun getCameraIcon(enabled: Boolean) =
            if (enabled) R.drawable.grv_ic_camera_crossed_light else R.drawable.grv_ic_camera_crossed_dark

    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment

        bind(callControlsRepository.observeMicrophoneEnabled) {
            button_disable_microphone.setImageResource(getAudioIcon(it))
            // isActivated is the inverse of enabled, so it is true while the microphone is off.
            button_disable_microphone.isActivated = !it
        }
        bind(callControlsRepository.observeCameraEnabled) {
            button_disable_video_call.setImageResource(getCameraIcon(it))
            // As with the microphone, isActivated is true while the camera is off.
            button_disable_video_call.isActivated = !it
        }
    }
}
