/*
 * Holds a proximity wake lock during a call so the screen goes dark when something is near, and
 * runs a callback whenever the default display turns back on. Construction creates the wake lock
 * if the device supports that level and registers a display listener. updateProximitySensorMode
 * then acquires or releases the lock, and tearDown unregisters the listener and releases the lock.
 * Without support the lock is null and the on and off calls do nothing.
 */
package com.galrinex.sdk.utils.hardwareUtils

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.view.Display
import com.galrinex.sdk.extensions.logDebug

class ProximitySensorController(
        context: Context,
        private val callback: Runnable
) {
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val mProximityWakeLock: PowerManager.WakeLock?
    private val mDisplayListener: ProximityDisplayListener

    init {

        // Create the proximity WakeLock only where the device supports that level
        // (checked with isWakeLockLevelSupported(), available since API level 21).
        mProximityWakeLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
        } else {
            null
        }

        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        mDisplayListener = ProximityDisplayListener(context, displayManager)
        mDisplayListener.register()
    }

    /**
     * Synchronized, so concurrent calls to this method run one at a time.
     */
    @Synchronized
    fun updateProximitySensorMode(use: Boolean) {
        if (use) {
            turnOnProximitySensor()
        } else {
            turnOffProximitySensor()
        }
    }

    fun tearDown() {
        mDisplayListener.unregister()
        turnOffProximitySensor()
    }

    private fun turnOnProximitySensor() {
        // The isHeld check stops the lock from being acquired a second time.
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld) {
            mProximityWakeLock.acquire()
        }
    }

    private fun turnOffProximitySensor() {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With this flag the screen stays off until the nearby object moves away, rather
                // than turning on at once.
                mProximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            } else {
                mProximityWakeLock.release()
            }
        }
    }

    internal fun onDisplayStateChanged(on: Boolean) {
        logDebug("Proximitysensor turning display " + if (on) "on" else "off")
        // Only a change to on runs the callback; turning off is just logged.
        if (on) {
            callback.run()
        }
    }

    /**
     * Tracks the default display's state and passes only real on/off changes to the outer
     * controller.
     */
    internal inner class ProximityDisplayListener(
            private val context: Context,
            private val mDisplayManager: DisplayManager
    ) : DisplayManager.DisplayListener {
        // The display state is read from the DisplayManager on API 20+
        // and from the PowerManager on older APIs.

        // Last known state of the default display
        private var isDisplayOn: Boolean = false

        /**
         * Shares its name with the field: this reads the live state, while the field keeps the
         * previous one.
         */
        private fun isDisplayOn(): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                return dm.getDisplay(Display.DEFAULT_DISPLAY).state == Display.STATE_ON
            } else {
                return powerManager.isScreenOn
            }
        }

        init {
            // Starts as on, so the first event reporting the display off counts as a change.
            isDisplayOn = true
        }

        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayRemoved(displayId: Int) {}

        /**
         * Events for other displays are ignored. Example: previous on, now off, so
         * onDisplayStateChanged(false) runs, and a repeated off event then does nothing.
         */
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                val displayWasOn = isDisplayOn
                isDisplayOn = isDisplayOn()
                if (isDisplayOn != displayWasOn) {
                    this@ProximitySensorController.onDisplayStateChanged(isDisplayOn)
                }
            }
        }

        internal fun register() {
            // A null handler delivers events on the looper of the registering thread, here the
            // constructor's thread.
            mDisplayManager.registerDisplayListener(this, null)
        }

        internal fun unregister() {
            mDisplayManager.unregisterDisplayListener(this)
        }
    }

    companion object {
        private val TAG = ProximitySensorController::class.java.simpleName
    }
}
