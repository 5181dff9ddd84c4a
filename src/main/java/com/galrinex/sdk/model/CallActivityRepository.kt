/*
 * Holds call-control state as Rx subjects: notify methods push values in, and the observe
 * properties hand out asObservable views, so subscribers can read but not emit. A new subscriber
 * gets the latest value at once from a BehaviorSubject but only later values from a
 * PublishSubject, so a screen that subscribes mid-call can miss an earlier microphone, sharing,
 * output count or audio device change.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager.AudioDevice

import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

class CallActivityRepository : ControlsRepository, SharingRepository {

  /**
   * Created without a default, so subscribers get nothing until the first notifySpeakerEnabled.
   */
  private val speakerEnabled = BehaviorSubject.create<Boolean>()
  /**
   * Microphone, sharing, output count and audio device use PublishSubject, while speaker, camera, ICE state
   * and call params use BehaviorSubject.
   */
  private val microphoneEnabled = PublishSubject.create<Boolean>()
  private val cameraEnabled = BehaviorSubject.create<Boolean>()
  private val iceConnected = BehaviorSubject.create<Boolean>()
  /**
   * Filled by initCallParams; a late subscriber still receives the last parameters.
   */
  private val callParams = BehaviorSubject.create<CallConnectionParameters>()
  private val sharingScreenInFront = PublishSubject.create<Boolean>()
  private val audioOutputsCount = PublishSubject.create<Int>()
  /**
   * Carries the audio device selected after each change.
   */
  private val currentAudioDevice = PublishSubject.create<AudioDevice>()

  override val observeSpeakerEnabled: Observable<Boolean> = speakerEnabled.asObservable()
  override val observeMicrophoneEnabled: Observable<Boolean> = microphoneEnabled.asObservable()
  override val observeCameraEnabled: Observable<Boolean> = cameraEnabled.asObservable()
  override val observeIceConnected: Observable<Boolean> = iceConnected.asObservable()
  override val observeCallParams: Observable<CallConnectionParameters> = callParams.asObservable()
  override val observeSharingScreenInFront: Observable<Boolean> = sharingScreenInFront.asObservable()
  override val observeAudioOutputsCount: Observable<Int> = audioOutputsCount.asObservable()
  override val observeCurrentAudioDevice: Observable<AudioDevice> = currentAudioDevice.asObservable()

  override fun notifyAudioOutputsCount(count: Int) = audioOutputsCount.onNext(count)

  override fun notifyCameraEnabled(on: Boolean) = cameraEnabled.onNext(on)

  override fun notifySpeakerEnabled(on: Boolean) = speakerEnabled.onNext(on)

  override fun notifyMicrophoneEnabled(on: Boolean) = microphoneEnabled.onNext(on)

  override fun notifySharingInFront(on: Boolean) = sharingScreenInFront.onNext(on)

  override fun notifyIceConnected(on: Boolean) = iceConnected.onNext(on)

  override fun initCallParams(params: CallConnectionParameters) = callParams.onNext(params)

  override fun notifyCurrentAudioDevice(device: AudioDevice) = currentAudioDevice.onNext(device)
}
