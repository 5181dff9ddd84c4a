package com.galrinex.sdk.model

import h6.AudioDevice
import v7.ValueStream

/**
 * Every setting pairs a notify call that pushes a value with an observe stream that reports it.
 */
interface ControlsRepository {

    fun notifySpeakerEnabled(enabled: Boolean)

    val observeSpeakerEnabled: ValueStream<Boolean>
    fun notifyMicrophoneEnabled(enabled: Boolean)

    val observeMicrophoneEnabled: ValueStream<Boolean>
    fun notifyCameraEnabled(enabled: Boolean)

    val observeCameraEnabled: ValueStream<Boolean>
    fun notifyAudioOutputsCount(count: Int)
    val observeAudioOutputsCount: ValueStream<Int>
    /**
     * Unlike the other notify calls, this takes no value, so the implementation supplies the
     * current device.
     */
    fun notifyCurrentAudioDevice()
    val observeCurrentAudioDevice: ValueStream<AudioDevice>
}
