/*
 * Routes call audio between the speakerphone, earpiece, wired headset and Bluetooth headset, and
 * saves and restores the phone's audio settings around a call. The constructor picks a default
 * device. init() then saves the current mode, speaker and mute state, takes audio focus, registers
 * for headset broadcasts and makes a first selection, and close() removes the receiver and
 * releases focus. Headset broadcasts and focus requests all go through updateAudioDeviceState,
 * which rebuilds the device set and calls setAudioDevice, and every setAudioDevice call ends by
 * running the state change listener.
 */
package com.galrinex.sdk.utils.hardwareUtils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.utils.AppRTCUtils

/**
 * AppRTCAudioManager manages audio devices and audio focus.
 */
class AppRTCAudioManager(
        private val apprtcContext: Context,
        private val onStateChangeListener: Runnable?,
        useSpeakerByDefault: Boolean) {
    private val audioManager: AudioManager = apprtcContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Rebuilt from scratch on each updateAudioDeviceState. It holds at most one of WIRED_HEADSET
     * and EARPIECE, always SPEAKER_PHONE, and BLUETOOTH_HEADSET while one is connected.
     */
    private val audioDevices = HashSet<AudioDevice>()
    private var headsetReceiver: BroadcastReceiver? = null
    /**
     * Read from the adapter's profile state at construction, then kept current by Bluetooth
     * connection broadcasts.
     */
    private var isBtHeadsetConnected = false
    /**
     * Cached wired state written by init() and the plug broadcast, whereas hasWiredHeadset() asks
     * AudioManager live.
     */
    private var hasWiredHeadset = false
    /**
     * Device chosen when no headset is picked. It is rewritten on unplug and, once initialized,
     * from a speaker or earpiece selection.
     */
    private var defaultAudioDevice: AudioDevice?
    var selectedAudioDevice: AudioDevice? = null
    /**
     * Speaker state that requestAudioFocus restores. setAudioDevice rewrites it on every
     * selection, so it tracks whether the last choice was the speakerphone.
     */
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false
    private var savedAudioMode = AudioManager.MODE_INVALID
    /**
     * Makes init() and close() run once per cycle. While false, updateAudioDeviceState does not
     * copy the selection into the default.
     */
    private var initialized = false

    /**
     * Example: a wired headset plus Bluetooth gives {WIRED_HEADSET, SPEAKER_PHONE,
     * BLUETOOTH_HEADSET}, so 3. With no headset on a device without telephony the count is 1.
     */
    val audioOutputsCount: Int
        get() = audioDevices.size

    enum class AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH_HEADSET
    }

    /**
     * Combines a live AudioManager query for wired headsets with the Bluetooth flag kept from
     * broadcasts.
     */
    fun hasHeadset(): Boolean {
        return hasWiredHeadset() || isBtHeadsetConnected
    }

    fun hasWiredHeadset(): Boolean {
        return audioManager.isWiredHeadsetOn
    }

    init {
        // The speakerphone is switched to match the default here, before init() saves the audio
        // state.
        defaultAudioDevice = if (useSpeakerByDefault) AudioDevice.SPEAKER_PHONE else AudioDevice.EARPIECE
        setSpeakerphoneOn(useSpeakerByDefault)
        AppRTCUtils.logDeviceInfo(TAG)

        // Read once here; later changes arrive through the receiver registered in init().
        this.isBtHeadsetConnected = initialBluetoothState()
    }

    /**
     * A device with the telephony feature is treated as having an earpiece.
     */
    private fun hasEarpiece(): Boolean {
        return apprtcContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    private fun initialBluetoothState(): Boolean {
        // With no adapter this reports the headset as not connected.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
    }

    private fun onAudioManagerChangedState() {
        logDebug("onAudioManagerChangedState: devices=$audioDevices, selected=$selectedAudioDevice")
        onStateChangeListener?.run()
    }

    private fun registerForHeadsetIntentBroadcast() {
        val intentFilter = IntentFilter()

        headsetReceiver = object : BroadcastReceiver() {
            private val STATE_UNPLUGGED = 0
            private val STATE_PLUGGED = 1
            private val HAS_NO_MIC = 0
            private val HAS_MIC = 1

            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone = intent.getIntExtra("microphone", HAS_NO_MIC)
                val action = intent.action
                val name = intent.getStringExtra("name")
                logDebug("BroadcastReceiver.onReceive" + AppRTCUtils.threadInfo
                        + ": " + "a=" + action
                        + ", s=" + (if (state == STATE_UNPLUGGED)
                    "unplugged"
                else
                    "plugged")
                        + ", m=" + (if (microphone == HAS_MIC)
                    "mic"
                else
                    "no mic")
                        + ", n=" + name
                        + ", sb=" + isInitialStickyBroadcast)
                // Only two actions are registered, so any intent other than ACTION_HEADSET_PLUG is
                // a Bluetooth headset connection change.
                if (action == Intent.ACTION_HEADSET_PLUG) {

                    hasWiredHeadset = state == STATE_PLUGGED

                    when (state) {
                        STATE_UNPLUGGED -> {
                            // Unplugging falls back to the earpiece unless the speakerphone is
                            // currently selected.
                            defaultAudioDevice = if (selectedAudioDevice != AudioDevice.SPEAKER_PHONE) {
                                AudioDevice.EARPIECE
                            } else {
                                AudioDevice.SPEAKER_PHONE
                            }
                            // The flag is true only for a live unplug while another device was
                            // selected, which makes the update skip a connected Bluetooth headset
                            // and go to the default. After unplugging the selected wired headset,
                            // or on the sticky broadcast, Bluetooth can still be chosen.
                            updateAudioDeviceState(!isInitialStickyBroadcast && selectedAudioDevice != AudioDevice.WIRED_HEADSET)
                        }
                        STATE_PLUGGED -> {
                            // With hasWiredHeadset now true, the update selects the wired headset
                            // because it outranks every other device.
                            if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
                                updateAudioDeviceState()
                            }
                        }
                        else -> logError("Invalid headset state $state")
                    }
                } else {
                    // Bluetooth headset connected or disconnected; refresh the device list a bit later.
                    isBtHeadsetConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
                    // Handler() binds to the looper of the thread running onReceive. The refresh
                    // one second later reads isBtHeadsetConnected as set here.
                    Handler().postDelayed({ updateAudioDeviceState() }, 1000)
                }
            }
        }

        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        // Registering delivers the current sticky ACTION_HEADSET_PLUG at once, and the receiver
        // sees it with isInitialStickyBroadcast true.
        apprtcContext.registerReceiver(headsetReceiver, intentFilter)
    }

    private fun setMicrophoneMute(on: Boolean) {
        // Skips the write when the mute state already matches.
        if (audioManager.isMicrophoneMute == on) {
            return
        }
        audioManager.isMicrophoneMute = on
    }

    private fun setSpeakerphoneOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    private fun unregisterForHeadsetIntentBroadcast() {
        // Once the receiver is cleared, a second call does nothing.
        if (this.headsetReceiver != null) {
            apprtcContext.unregisterReceiver(this.headsetReceiver)
            this.headsetReceiver = null
        }
    }

    /**
     * Updates list of possible audio devices and make new device selection.
     */
    @JvmOverloads
    private fun updateAudioDeviceState(mute: Boolean = false) {
        // Update the set of available audio devices.
        audioDevices.clear()

        // Example: a plugged wired headset on a phone gives {WIRED_HEADSET, SPEAKER_PHONE}, with
        // the earpiece left out.
        if (hasWiredHeadset) {
            audioDevices.add(AudioDevice.WIRED_HEADSET)
        } else if (hasEarpiece()) {
            audioDevices.add(AudioDevice.EARPIECE)
        }

        audioDevices.add(AudioDevice.SPEAKER_PHONE)

        if (isBtHeadsetConnected) {
            audioDevices.add(AudioDevice.BLUETOOTH_HEADSET)
        }

        // Switch to correct audio device given the list of available audio devices.
        if (hasWiredHeadset && !mute) {
            // Priority is wired headset, then Bluetooth, then the default. A true flag skips both
            // headsets and goes straight to the default.
            setAudioDevice(AudioDevice.WIRED_HEADSET)
        } else if (isBtHeadsetConnected && !mute) {
            setAudioDevice(AudioDevice.BLUETOOTH_HEADSET)
        } else {
            // Keep a speaker or earpiece selection as the new default.
            if (initialized && (selectedAudioDevice == AudioDevice.SPEAKER_PHONE ||
                            selectedAudioDevice == AudioDevice.EARPIECE)) {
                // Once initialized, a speaker or earpiece choice becomes the fallback that later
                // headset removals return to.
                defaultAudioDevice = selectedAudioDevice
            }

            // defaultAudioDevice is non-null here because every assignment to it sets
            // SPEAKER_PHONE or EARPIECE.
            setAudioDevice(defaultAudioDevice)
        }
    }

    /**
     * Does nothing unless init() ran, and leaves the object ready for init() again.
     */
    fun close() {
        if (!initialized) {
            return
        }
        logDebug("AppRTCAudioManager close")
        unregisterForHeadsetIntentBroadcast()
        releaseAudioFocus()
        initialized = false
    }

    fun init() {
        if (initialized) {
            return
        }
        logDebug("AppRTCAudioManager init")

        // Store current audio state.
        this.savedAudioMode = audioManager.mode
        // Saved before requestAudioFocus changes the mode and speaker; this speaker value is what
        // requestAudioFocus then restores.
        this.savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        this.savedIsMicrophoneMute = audioManager.isMicrophoneMute

        // Runs while initialized is still false, so its device update does not turn the current
        // selection into the default.
        requestAudioFocus()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setMicrophoneMute(false)

        // Seeds the cached wired state before the receiver starts updating it.
        hasWiredHeadset = hasWiredHeadset()
        // Register receiver for broadcast intents related to adding/removing a
        // wired headset and Bluetooth headsets.
        registerForHeadsetIntentBroadcast()

        updateAudioDeviceState()

        initialized = true
    }

    fun releaseAudioFocus() {
        logDebug("AppRTCAudioManager release audio focus")
        // Puts back the mute state captured by init().
        setMicrophoneMute(savedIsMicrophoneMute)

        // Stored so the next requestAudioFocus restores the speaker state in use at release.
        this.savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn

        try {
            audioManager.mode = AudioManager.MODE_NORMAL
            // The speakerphone stays on after the call only if it was the selected device.
            audioManager.isSpeakerphoneOn = selectedAudioDevice == AudioDevice.SPEAKER_PHONE
            audioManager.abandonAudioFocus(null)
        } catch (s: SecurityException) {
            // A SecurityException from these calls is logged and not rethrown.
            logCs(s)
        }

    }

    fun requestAudioFocus() {
        logDebug("AppRTCAudioManager request audio focus")

        // With a null listener, focus changes from other apps are not reported here.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeakerphoneOn(savedIsSpeakerPhoneOn)
        // The saved speaker flag is passed as the update flag: if the speaker was on, headsets are
        // skipped and the default is chosen.
        updateAudioDeviceState(savedIsSpeakerPhoneOn)
        // One second later the speakerphone is switched on if the saved flag or the selection says
        // speaker. Both are read when the task runs, not when it is posted.
        Handler().postDelayed({ setSpeakerphoneOn(savedIsSpeakerPhoneOn || selectedAudioDevice == AudioDevice.SPEAKER_PHONE) }, 1000)
    }

    /**
     * Applies the choice to AudioManager, records it, keeps savedIsSpeakerPhoneOn in step and
     * notifies the listener. A null device leaves the selection unchanged.
     */
    fun setAudioDevice(device: AudioDevice?) {
        logDebug("AppRTCAudioManager setAudioDevice $device")

        when (device) {
            AppRTCAudioManager.AudioDevice.SPEAKER_PHONE -> {
                setSpeakerphoneOn(true)
                selectedAudioDevice = AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
            }
            AppRTCAudioManager.AudioDevice.EARPIECE -> {
                setSpeakerphoneOn(false)
                // Without the telephony feature the selection is recorded as SPEAKER_PHONE
                // instead.
                selectedAudioDevice = if (hasEarpiece()) {
                    AppRTCAudioManager.AudioDevice.EARPIECE
                } else {
                    AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
                }
            }
            AppRTCAudioManager.AudioDevice.WIRED_HEADSET -> {
                setSpeakerphoneOn(false)
                selectedAudioDevice = AppRTCAudioManager.AudioDevice.WIRED_HEADSET
            }
            AppRTCAudioManager.AudioDevice.BLUETOOTH_HEADSET -> {
                setSpeakerphoneOn(false)
                selectedAudioDevice = AppRTCAudioManager.AudioDevice.BLUETOOTH_HEADSET
                // Bluetooth audio uses an SCO link, which is started here and turned on as the
                // route.
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
            else -> logError("Invalid audio device selection " + device)
        }
        // Every other choice, null included, stops the SCO link.
        if (device != AudioDevice.BLUETOOTH_HEADSET) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }

        this.savedIsSpeakerPhoneOn = selectedAudioDevice == AudioDevice.SPEAKER_PHONE
        onAudioManagerChangedState()
    }

    companion object {

        private val TAG = "AppRTCAudioManager"

        /**
         * Creates an audio manager.
         *
         * deviceStateChangeListener Runs whenever the audio device state changes.
         * useSpeakerByDefault If true, the speaker phone is the default device,
         * otherwise the earpiece.
         */
        fun create(
                context: Context,
                useSpeakerByDefault: Boolean,
                deviceStateChangeListener: Runnable
        ): AppRTCAudioManager {
            return AppRTCAudioManager(context, deviceStateChangeListener, useSpeakerByDefault)
        }
    }
}
