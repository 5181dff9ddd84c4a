/*
 * Declares the base frame layout that call views extend, leaving video and connection state, the
 * renderer, local-stream state, setup, release and muted-icon toggling to subclasses, while
 * holding a shared talking flag.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import org.webrtc.EglBase

/**
 * Abstract class for all call layouts
 */
abstract class CallLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    abstract var hasVideo: Boolean
    abstract var hasConnection: Boolean

    abstract val renderer: FitRatioVideoRenderer
    abstract var containsLocalStream: Boolean

    abstract fun initialize(
        activity: Activity?, fragment: CallContainerFragment,
        eglContext: EglBase.Context?, mirrored: Boolean
    )

    abstract fun release()

    abstract fun toggleMutedIconVisibility(visible: Boolean)

    // This participant spoke last (the server's "talking").
    var isTalking = false

    /**
     * Returns the same value as reading isTalking directly.
     */
    fun getIfIsTalking() = isTalking
}
