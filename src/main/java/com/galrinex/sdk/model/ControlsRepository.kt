/*
 * Pairs each notify method with an Observable property for the same value (speaker, microphone and
 * camera states, audio output count and current audio device), so one side reports changes and
 * others subscribe.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager.AudioDevice
import rx.Observable

interface ControlsRepository {

    fun notifySpeakerEnabled(enabled: Boolean)

    val observeSpeakerEnabled: Observable<Boolean>
    fun notifyMicrophoneEnabled(enabled: Boolean)

    val observeMicrophoneEnabled: Observable<Boolean>
    fun notifyCameraEnabled(enabled: Boolean)

    val observeCameraEnabled: Observable<Boolean>
    fun notifyAudioOutputsCount(count: Int)
    val observeAudioOutputsCount: Observable<Int>
    fun notifyCurrentAudioDevice(device: AudioDevice)
    val observeCurrentAudioDevice: Observable<AudioDevice>
}
