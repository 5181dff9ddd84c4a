/*
 * Extension helpers for activities that handle screen orientation, the soft keyboard, analytics
 * and the Galrinex SDK's outdated-protocol choices, and that start a call. startCall is the main
 * path: it wires SDK listeners back to the logging helpers and to onOutdatedProtocol, logs a hash
 * of the app signature, writes user and preference values into the caller's extras bundle, then
 * hands everything to Galrinex.Builder. onOutdatedProtocol and shouldShowOutdatedWarning share
 * state through SessionStore: the first records the user's choice, and the second reads it back
 * when the next call starts.
 */
package app.deeplink

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import api.SessionStore
import app.base.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.Galrinex
import model.User
import java.security.MessageDigest
import ui.screens.call.RingActivity
import ui.screens.home.HomeActivity

fun Activity.applyPortraitLock() {
    // Orientation is locked only when the resource flag is true, so configurations that set it
    // false keep their free rotation.
    if (resources.getBoolean(R.bool.portrait_only)) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}

fun Activity.onOutdatedProtocol(choice: Int) {
    // Any choice other than remind-later or ignore leaves SessionStore untouched.
    when (choice) {
        Galrinex.GRV_OUTDATED_PROTOCOL_REMIND_LATER -> {
            SessionStore(this).setRemindLaterTimestamp(System.currentTimeMillis())
        }
        Galrinex.GRV_OUTDATED_PROTOCOL_IGNORE -> {
            SessionStore(this).setVersionIgnored(true)
        }
    }
}

fun Activity.hideKeyboard() {
    // With nothing focused, a new View stands in, so the hide call always has a view to take a
    // token from.
    val view = this.currentFocus ?: View(this)
    getInputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
    // Switching the soft-input mode keeps the keyboard hidden after this call as well, and
    // clearing focus stops a focused field from asking for it again.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    currentFocus?.clearFocus()
}

/**
 * True when the version was ignored, or when remind-later was pressed less than 3 days
 * (259,200,000 ms) ago; startCall puts the result under the
 * PREVENT_SHOWING_OUTDATED_PROTOCOL_WARNING key.
 */
fun Activity.shouldShowOutdatedWarning(): Boolean =
    SessionStore(this).isVersionIgnored() || System.currentTimeMillis() - SessionStore(this).getRemindLaterTimestamp() < 3 * 24 * 60 * 60 * 1000L

fun Activity.trackScreen(screenName: String) {
    // The activity's simple class name is sent as the screen class, next to the caller's screen
    // name.
    FirebaseAnalytics.getInstance(this).setCurrentScreen(this, screenName, this.javaClass.simpleName)
}

fun BaseActivity.setStatusBarColor(@ColorRes color: Int) {
    window.statusBarColor = ContextCompat.getColor(applicationContext, color)
}

fun BaseActivity.startCall(callCode: String,
                           isVideoCall: Boolean,
                           otherExtras: Bundle,
                           user: User?,
                           queueSize: Int? = null) {

    val eventsListener = object : Galrinex.EventsListener {
        override fun callInit(audioCall: Boolean, code: String) {
            this@startCall.logCallInit(!audioCall, code)
        }

        override fun callEstablished(code: String) {
            this@startCall.logCallAnswer(code)
        }

        override fun callEnd(data: Intent, callErrored: Boolean) {
            this@startCall.logCallEnd(data)
            // Only these two screens react to the end of a call, and only when a user is logged in
            // and the call ended without error.
            if (this@startCall is RingActivity || this@startCall is HomeActivity) {
                if (this@startCall.isLoggedIn() && !callErrored) {
                    // The background flag is cleared for both screens, but only RingActivity goes
                    // back to the call with the result data.
                    BaseActivity.suppressBackground = false
                    if (this@startCall is RingActivity) this@startCall.returnToCall(data)
                }
            }
        }

        override fun requestToSignApiAuthToken(token: String) {}

        override fun recordingFilename(filename: String) {}

        override fun recordingStateChanged(recording: Boolean, remote: Boolean) {}
    }

    val debugListener = object : Galrinex.DebugListener {
        override fun logThrowable(throwable: Throwable) {
            throwable.recordException()
        }

        override fun notifyOutdatedProtocol(choice: Int) {
            this@startCall.onOutdatedProtocol(choice)
        }

        override fun logMessage(message: String) {
            message.logToCrashlytics()
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
    // Only the first signature is hashed; "SHA" names a SHA-1 digest, and the Base64 text is
    // trimmed to drop the newline that Base64.DEFAULT appends.
    val signature = packageInfo.signatures[0]
    val md = MessageDigest.getInstance("SHA")
    md.update(signature.toByteArray())
    val signatureSHA = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim()
    "Start call, package $packageName, hash $signatureSHA".logToCrashlytics()

    // A null user gives an empty name and token, no ring flag, no secondary handles, and a null
    // recorder layout.
    val userName = user?.username ?: ""
    val token = user?.token ?: ""
    val sendWithRing = user?.sendCodeWithRing ?: false
    val secondaries = user?.handles?.toList() ?: ArrayList()
    val prefs = getPreferences()

    // These writes change the bundle the caller passed in, so it still holds these keys after the
    // call returns.
    with (otherExtras) {
        putString("galrinex.private.USER_NAME", userName)
        putString("galrinex.private.USER_RECORDER_LAYOUT", user?.recorderLayout)
        putStringArrayList("galrinex.private.USER_NAME_SECONDARIES", ArrayList(secondaries))
        putString("galrinex.private.USER_TOKEN", token)
        putBoolean("galrinex.private.SEND_CODE_WITH_RING", sendWithRing)
        putBoolean("galrinex.PREVENT_SHOWING_OUTDATED_PROTOCOL_WARNING", this@startCall.shouldShowOutdatedWarning())
        putBoolean("galrinex.VIBRATE_IN_CHAT", prefs.getBoolean("galrinex.prefs.vibrate_in_chat", true))
        // The queue length key is written only when a size is given; otherwise it is left out.
        if (queueSize != null) putInt("galrinex.GRV_INCOMING_QUEUE_LENGTH", queueSize)
        putBoolean("galrinex.private.IS_DEBUG", false)
        putString("galrinex.private.GCM_TOKEN", prefs.getStringOrDefault("galrinex.prefs.gcmtoken"))
    }

    // The activity is passed as context and request code 1 is set.
    Galrinex.Builder(this)
            .callCode(callCode)
            .videoCall(isVideoCall)
            .requestCode(1)
            .otherExtras(otherExtras)
            .eventsListener(eventsListener)
            .debugListener(debugListener)
            .build()

}
