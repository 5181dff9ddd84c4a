package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters

import j8.a_2
import j8.b_2

import v7.e_2

/**
 * Each piece of call state has a private source and an observable view of it. The observables are
 * built once, so every getter returns the same instance. Callers push values only through the
 * notify and init methods.
 */
class CallActivityRepository : ControlsRepository, SharingRepository {

  private val speakerEnabled = a_2.N<Boolean>()
  /**
   * Microphone, sharing, output count and audio device use b_2.N, while speaker, camera, ICE state
   * and call params use a_2.N.
   */
  private val microphoneEnabled = b_2.N<Boolean>()
  private val cameraEnabled = a_2.N<Boolean>()
  private val iceConnected = a_2.N<Boolean>()
  private val callParams = a_2.N<CallConnectionParameters>()
  private val sharingScreenInFront = b_2.N<Boolean>()
  private val audioOutputsCount = b_2.N<Int>()
  /**
   * Carries Unit, so it only signals that the audio device changed. Subscribers must look up the
   * current device themselves.
   */
  private val currentAudioDevice = b_2.N<Unit>()

  private val observeSpeakerEnabled: e_2<Boolean> = speakerEnabled.a()
  private val observeMicrophoneEnabled: e_2<Boolean> = microphoneEnabled.a()
  private val observeCameraEnabled: e_2<Boolean> = cameraEnabled.a()
  private val observeIceConnected: e_2<Boolean> = iceConnected.a()
  private val observeCallParams: e_2<CallConnectionParameters> = callParams.a()
  private val observeSharingScreenInFront: e_2<Boolean> = sharingScreenInFront.a()
  private val observeAudioOutputsCount: e_2<Int> = audioOutputsCount.a()
  private val observeCurrentAudioDevice: e_2<Unit> = currentAudioDevice.a()

  override fun getObserveAudioOutputsCount() = observeAudioOutputsCount

  override fun getObserveCurrentAudioDevice() = observeCurrentAudioDevice

  override fun getObserveSpeakerEnabled(): e_2<Boolean> = observeSpeakerEnabled

  override fun getObserveMicrophoneEnabled(): e_2<Boolean> = observeMicrophoneEnabled

  override fun getObserveCameraEnabled() = observeCameraEnabled

  override fun getObserveSharingScreenInFront() = observeSharingScreenInFront

  override fun getObserveIceConnected() = observeIceConnected

  override fun getObserveCallParams() = observeCallParams

  override fun notifyAudioOutputsCount(count: Int) = audioOutputsCount.onNext(count)

  override fun notifyCameraEnabled(on: Boolean) = cameraEnabled.onNext(on)

  override fun notifySpeakerEnabled(on: Boolean) = speakerEnabled.onNext(on)

  override fun notifyMicrophoneEnabled(on: Boolean) = microphoneEnabled.onNext(on)

  override fun notifySharingInFront(on: Boolean) = sharingScreenInFront.onNext(on)

  override fun notifyIceConnected(on: Boolean) = iceConnected.onNext(on)

  /**
   * Call params enter through this method alone, and there is no separate notify method for them.
   */
  override fun initCallParams(params: CallConnectionParameters) = callParams.onNext(params)

  override fun notifyCurrentAudioDevice() = currentAudioDevice.onNext(Unit)
}
