package com.galrinex.sdk

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.GET_SIGNATURES
import android.os.Bundle
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.galrinex.sdk.extensions.getNotificationManager
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.Connectivity
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Main entry point of SDK. A client should call an SDK method
 * from here to start a call.
 */
class Galrinex {

    /**
     * Builder to create a Galrinex call
     */
    class Builder(private val activity: Activity) {

        /**
         * Builder defaults: a full-screen video call with no request code. An empty call code
         * makes build return missing_call_code.
         */
        private var callCode = ""
        private var clientId = ""
        private var videoCall: Boolean = true
        private var fullSize: Boolean = true
        private var requestCode: Int = -1
        private var containerId: Int = -1
        private var otherExtras: Bundle? = null
        private var debugListener: DebugListener? = null
        private var eventsListener: EventsListener? = null
        private var isSecureCallScreen: Boolean = false

        /**
         * Builds a call with the set configuration.
         * @return the initialization status of the call.
         */
        fun build(): String {

            // Connectivity is checked first, so an offline device gets GRV_INIT_OFFLINE even when
            // no EventsListener was set.
            if (Connectivity.getConnectivityStatus(activity) != Connectivity.ConnectivityStatus.ONLINE) {
                return GRV_INIT_OFFLINE
            }

            // EventsListener is the only required setting. Its absence throws instead of returning
            // a status string.
            val eventsListener = this.eventsListener
                ?: throw IllegalArgumentException("EventsListener must not be null")
            return initCall(
                activity,
                callCode,
                videoCall,
                fullSize,
                isSecureCallScreen,
                containerId,
                clientId,
                requestCode,
                otherExtras,
                eventsListener,
                debugListener
            )
        }

        /**
         * Sets the code to be used for call.
         * @param c Code
         */
        fun callCode(c: String) = apply { this.callCode = c.trim() }

        /**
         * Sets the ClientId to use for authorization.
         * @param id ClientId
         */
        fun clientId(id: String) = apply { this.clientId = id.trim() }

        /**
         * Sets the object that will be notified of SDK debug
         * messages by calling its logMessage method.
         * @param l DebugListener
         */
        fun debugListener(l: DebugListener?) = apply { this.debugListener = l }

        /**
         * Sets the object that will be notified of SDK events
         * by calling its methods.
         * @param l EventsListener
         */
        fun eventsListener(l: EventsListener) = apply { this.eventsListener = l }

        /**
         * Sets a Bundle of user extras.
         * @param e user extras
         */
        fun otherExtras(e: Bundle?) = apply { this.otherExtras = e }

        /**
         * Sets the request code to be used with Galrinex call
         * in the startActivityForResult().
         * @param requestCode Code
         */
        fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

        /**
         * Sets if the call screen should be secure.
         * @param isSecureCallScreen true for a secure call screen
         */
        fun secureDisplay(isSecureCallScreen: Boolean) = apply { this.isSecureCallScreen = isSecureCallScreen }

        /**
         * Whether this call is VideoCall or AudioCall
         * @param b true for VideoCall, false for AudioCall
         */
        fun videoCall(b: Boolean) = apply { this.videoCall = b }

        /**
         * Sets the resource id of the container where call GUI should be added.
         * @param resId resource id
         */
        fun viewContainer(resId: Int) = apply {
            // Switches to embedded mode; containerId is ignored while fullSize stays true.
            this.fullSize = false
            this.containerId = resId
        }
    }

    /**
     * Listener interface to be used to receive notifications
     * about debug events happened in the SDK. It is not necessary
     * to implement this interface if you don't want to receive those events.
     */
    interface DebugListener {
        /**
         *  To receive an Exception which has been handled by the SDK
         *  @param e Exception
         */
        fun logThrowable(e: Throwable)

        /**
         * To receive a debug message.
         * @param message Message
         */
        fun logMessage(message: String)

        /**
         * Notifies about an outdated protocol.
         */
        fun notifyOutdatedProtocol(version: Int)
    }

    /**
     * Listener interface to be used to receive SDK events.
     */
    interface EventsListener {
        /**
         * If you will receive this event, then you have to use the method
         * Galrinex.authorize when your server signs the token.
         * @param token Token to sign by the server
         */
        fun requestToSignApiAuthToken(token: String)

        /**
         * Fired when the call is established.
         * @param callId Call Id
         */
        fun callEstablished(callId: String)

        /**
         * Fired when the call ends.
         * @param data Call result data
         * @param isError Is error occurred
         */
        fun callEnd(data: Intent, isError: Boolean)

        /**
         * Fired when the call is initialized.
         * @param callCode Generated call code
         * @param audioCall Whether the call is an audio call
         */
        fun callInit(audioCall: Boolean, callCode: String)

        /**
         * Fired with the filename of the recording.
         * @param filename Filename of the recording
         */
        fun recordingFilename(filename: String)

        /**
         * Fired when recording started or stopped
         * @param isRecording Will stay true until recording stops / is paused
         * @param isChangedToPaused true if changed to paused, false if changed to recording
         */
        fun recordingStateChanged(isRecording: Boolean, isChangedToPaused: Boolean)
    }

    /**
     * build returns one of the GRV_INIT strings below; only GRV_INIT_OK means the call screen was
     * started.
     */
    companion object {
        const val GRV_INIT_OK = "ok"
        const val GRV_INIT_MISSING_CLIENT_ID = "missing_credentials"
        const val GRV_INIT_MISSING_CALL_CODE = "missing_call_code"
        const val GRV_INIT_INVALID_CALL_CODE = "invalid_call_code"
        const val GRV_INIT_OFFLINE = "user_offline"

        const val GRV_LAYOUT_MAXIMIZED = 0
        const val GRV_LAYOUT_TILED = 1

        const val GRV_INCOMING_QUEUE_LENGTH = "galrinex.GRV_INCOMING_QUEUE_LENGTH"

        const val GRV_RESULT_TOKEN_EXPIRED = 500

        /**
         * @hidden
         */
        const val GRV_RES_CALL_DURATION = "galrinex.CALL_DURATION"

        /**
         * @hidden
         */
        const val GRV_RES_CALL_CODE = "galrinex.CALL_CODE"

        /**
         * @hidden
         */
        const val GRV_RES_CALL_END_REASON = "galrinex.CALL_END_REASON"

        /**
         * @hidden
         */
        const val GRV_RES_MESSAGES_SENT = "galrinex.MESSAGES_SENT"

        /**
         * @hidden
         */
        const val GRV_RES_LEFT_MESSAGE_TO = "galrinex.LEFT_MESSAGE_TO"

        /**
         * @hidden
         */
        const val GRV_OUTDATED_PROTOCOL_REMIND_LATER = 1

        /**
         * @hidden
         */
        const val GRV_OUTDATED_PROTOCOL_IGNORE = 2

        /**
         * @hidden
         */
        const val GRV_OUTDATED_PROTOCOL_UPDATE = 3

        /**
         * Add this extra to disable chat functionality in the app
         */
        const val GRV_EXTRA_DISABLE_CHAT = "galrinex.DISABLE_CHAT"

        /**
         * Add this extra to prevent showing the outdated protocol warning
         */
        const val GRV_EXTRA_PREVENT_SHOWING_OUTDATED_PROTOCOL_WARNING = "galrinex.PREVENT_SHOWING_OUTDATED_PROTOCOL_WARNING"

        /**
         * Add this extra to enable vibration when receiving chat messages
         */
        const val GRV_EXTRA_VIBRATE_IN_CHAT = "galrinex.VIBRATE_IN_CHAT"

        /**
         * One or more ASCII letters or digits; a leading "@" is removed before matching.
         */
        const val CALL_CODE_REGEX = "^[a-zA-Z0-9]+$"

        private fun initCall(
            activity: Activity,
            callCode: String,
            videoCall: Boolean,
            fullSize: Boolean,
            isSecureCallScreen: Boolean,
            containerId: Int,
            clientId: String,
            requestCode: Int,
            otherExtras: Bundle?,
            eventsListener: EventsListener,
            debugListener: DebugListener?
        ): String {

            // Two lookups are made: one for versionName and one with GET_SIGNATURES for the
            // certificate.
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val version = packageInfo.versionName
            val packageInfo2 = activity.packageManager.getPackageInfo(activity.packageName, GET_SIGNATURES)
            val signatures = packageInfo2.signatures
            // Only the first signing certificate is hashed.
            val cert = signatures!![0].toByteArray()
            // "SHA" names SHA-1, which gives a 20-byte digest.
            val md = MessageDigest.getInstance("SHA")
            md.update(cert)
            // Base64.DEFAULT appends a newline, which trim removes. 20 bytes encode to 28
            // characters ending in one "=".
            val signature =
                Base64.encodeToString(md.digest(), Base64.DEFAULT).trim()
            // Both the package name and the certificate digest must match. A matching package name
            // with a different certificate is treated as an ordinary client.
            val isGalrinexApp =
                activity.packageName == "com.galrinex.galrinex_android" && (signature == Internals.getGalrinexSignature() || signature == Internals.getGalrinexDevSignature())
            // Only a Boolean true counts; the string "true" or a missing key leaves debug off.
            val isDebug = otherExtras != null && otherExtras.containsKey(Internals.EXTRA_IS_DEBUG) &&
                    (otherExtras[Internals.EXTRA_IS_DEBUG] == true)
            // Reassigned on every build that gets this far, so debug from an earlier call does not
            // carry over.
            Internals.isDebug = isGalrinexApp && isDebug

            // Only the Galrinex app gets the debug listener on the call screen. Other clients still
            // receive the logMessage calls made here in initCall.
            if (isGalrinexApp) {
                CallContainerFragment.debugListener = debugListener
            }
            // Set before validation, so a build that returns an error status has already installed
            // this listener.
            CallContainerFragment.eventsListener = eventsListener

            debugListener?.logMessage("Galrinex InitCall ver: $version grv: $isGalrinexApp deb: ${Internals.isDebug}")

            // The Galrinex app skips the client id check. The call code check below still runs for
            // it.
            var validationResult = if (isGalrinexApp) GRV_INIT_OK else Internals.validateApiAuth(clientId)
            if (validationResult != GRV_INIT_OK) {

                debugListener?.logMessage("Galrinex InitCall auth error $validationResult")
                return validationResult
            }
            validationResult = Internals.validateCallCode(callCode, isGalrinexApp)
            if (validationResult != GRV_INIT_OK) {

                debugListener?.logMessage("Galrinex InitCall code error $validationResult")
                return validationResult
            }

            // An active call is only logged; the new call screen is launched anyway.
            if (isCallActive()) {

                logCs(RuntimeException("Galrinex trying to launch CallActivity during a call"))
            }

            val intent = Intent(activity, CallActivity::class.java)
            intent.putExtra(GRV_RES_CALL_CODE, callCode)
            intent.putExtra("galrinex.VIDEO_CALL", videoCall)
            intent.putExtra("galrinex.FULL_SCREEN", fullSize)
            intent.putExtra("galrinex.SECURE_CALL_SCREEN", isSecureCallScreen)
            intent.putExtra("galrinex.CLIENT_ID", clientId)
            intent.putExtra("galrinex.IS_GALRINEX_APP", isGalrinexApp)
            intent.putExtra("galrinex.APP_VERSION", version)
            // Applied after the builder values, so a user extra with the same key, for example
            // galrinex.VIDEO_CALL, overrides them. The client id and app flag checked above are put
            // back, so no user extra overrides those two.
            if (otherExtras != null) {
                intent.putExtras(otherExtras)
                intent.putExtra("galrinex.CLIENT_ID", clientId)
                intent.putExtra("galrinex.IS_GALRINEX_APP", isGalrinexApp)
            }

            if (fullSize) {
                // -1 is the builder default and means no result is wanted. Any other value returns
                // the result to onActivityResult with that request code.
                if (requestCode == -1)
                    activity.startActivity(intent)
                else
                    activity.startActivityForResult(intent, requestCode)
            } else {
                // Embedded mode needs a FragmentActivity. Otherwise build throws after the
                // listeners are already set.
                if (activity is FragmentActivity) {
                    activity.supportFragmentManager.beginTransaction()
                        .add(containerId, CallContainerFragment.getInstance(intent))
                        .commit()
                } else {
                    throw IllegalStateException("only FragmentActivity can use not full size mode")
                }
            }

            return GRV_INIT_OK
        }

        /**
         * Sign a token fetched from event requestToSignApiAuthToken.
         */
        fun authorize(token: String): Unit? {

            // Returns null without doing anything while callActions is unset; the same holds for
            // every call control method below.
            return Internals.callActions?.tokenSigned(token)
        }

        /**
         * Shows the notification unless the call screen is in the foreground.
         * @param context      Context
         * @param notification Notification to shows
         */
        fun checkShowNotification(context: Context, notification: Notification) {

            // The flag is set before posting so the call screen can tell that a notification is
            // showing.
            if (!CallContainerFragment.isActivityInForeground) {
                logCs("MyFirebaseMessagingService call notification arrived")
                CallContainerFragment.notifVisible = true
                // Fixed id 1: a later call notification replaces the earlier one instead of
                // stacking.
                context.getNotificationManager()
                    .notify(1, notification)
            }
        }

        /**
         * Finish the current call.
         */
        fun endCall() {

            Internals.callActions?.endCall()
        }

        /**
         * Generate a random call code
         */
        fun generateRandomCode(): String {
            // 36 symbols over 12 positions gives 36^12, about 4.7e18 codes. All are lowercase, so
            // they always match CALL_CODE_REGEX.
            val allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789"
            val sb = StringBuilder(12)
            for (i in 0 until 12)
                sb.append(allowedChars[SecureRandom().nextInt(allowedChars.length)])
            return sb.toString()
        }

        /**
         * Should disconnect with Galrinex server?
         * @return true if the call is active
         */
        fun isCallActive(): Boolean {

            return CallContainerFragment.iceConnected
        }

        /**
         * Check if the Code is a valid Galrinex Code.
         * @param c Call code
         * @return true if the code is valid
         */
        fun isCodeValid(c: String): Boolean {

            // Accepts an optional "@" prefix, so "@abc1" and "abc1" are both valid.
            return Internals.isCodeValid(c)
        }

        /**
         * Switch camera between front and back
         * @param front true for using front camera, false for the back one
         */
        fun switchCamera(front: Boolean): Unit? {

            return Internals.callActions?.switchCamera(front)
        }

        /**
         * Toggle audio sending
         * @param enable true for enabling mic, false for muting
         */
        fun toggleAudio(enable: Boolean): Unit? {

            return Internals.callActions?.toggleAudio(enable)
        }

        /**
         * Toggle recording
         * @param isPause true for pause, false for play
         * @param layout layout type
         */
        fun toggleRecording(isPause: Boolean, layout: Int): Unit? {

            return Internals.callActions?.toggleRecording(isPause, layout)
        }

        /**
         * Toggle room lock.
         * @param lock true for locking room, false to unlock
         */
        fun toggleRoomLock(lock: Boolean): Unit? {

            return Internals.callActions?.toggleRoomLock(lock)
        }

        /**
         * Toggle video sending
         * @param enable true for enabling video, false for disabling it
         */
        fun toggleVideo(enable: Boolean): Unit? {

            return Internals.callActions?.toggleVideo(enable)
        }
    }
}
