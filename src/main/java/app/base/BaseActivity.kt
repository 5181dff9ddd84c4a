/*
 * Base class for the app's screens. It tracks whether the app as a whole is in the foreground,
 * ties the signaling socket to that state, and sends socket events to whichever screen was resumed
 * last. Each resume stores the activity in a static field and schedules a delayed foreground
 * update on a static handler. A pause schedules a background update on the same handler, so a
 * quick switch between two screens cancels it before it fires. Entering the background logs the
 * change and closes the socket unless suppressBackground is set. Permission requests, Rx
 * subscriptions and call-end intents are also handled here, and their results are delivered on the
 * main thread.
 */
package app.base

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.dialog.UnsupportedProtocolDialog
import app.deeplink.logError
import app.deeplink.logToCrashlytics
import app.deeplink.shouldShowOutdatedWarning
import app.deeplink.hideKeyboard
import app.deeplink.onOutdatedProtocol
import app.deeplink.isLoggedIn
import app.deeplink.hasCameraPermission
import app.deeplink.hasRecordAudioPermission
import app.deeplink.getPreferences
import app.deeplink.getStringOrDefault
import app.AppContainer
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.dialogs.OutdatedProtocolVersionDialog
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.dialogs.OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE
import com.galrinex.sdk.model.AUDIO
import com.galrinex.sdk.model.CAMERA
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage
import model.IncomingRing
import com.galrinex.sdk.model.serverUrl
import ui.screens.call.RingActivity
import ui.screens.home.HomeActivity
import com.google.gson.Gson
import java.io.IOException
import rx.Observable
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Set only while a system permission dialog is pending. onPause reads it to skip the
     * background check, because the dialog itself pauses the activity.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the subscriptions made by observe. onDestroy unsubscribes them and sets this to null,
     * and observe creates a new one if it is called after that.
     */
    private var disposables: CompositeSubscription? = CompositeSubscription()

    /**
     * Hook for subclasses. The incoming-queue handler in signalingEvents calls it on the UI thread
     * with the reported position.
     */
    open fun onQueueUpdate(position: Int) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            hideKeyboard()
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        currentActivity = this
        // Clears any background update still pending from the screen that just paused, then
        // schedules a foreground update after BACKGROUND_DELAY.
        checkForFreshStart()
        suppressBackground = false
        // Re-registers this activity's handlers on the client so that socket events reach the
        // screen now on top. Nothing happens when no user is logged in, because the client is then
        // null.
        getGalrinexClient()?.setSignalingEvents(signalingEvents)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables?.unsubscribe()
        disposables = null
    }

    override fun onPause() {
        super.onPause()
        // Skipped while a permission dialog is up or backgrounding is suppressed, so that neither
        // case closes the socket.
        if (!suppressBackground && permissionCallback == null) {
            checkForBackground()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request can return empty results. In that case the callback is not invoked.
        // It is cleared first, so a later pause counts as leaving and a callback may ask again.
        val callback = permissionCallback
        permissionCallback = null
        if (grantResults.isNotEmpty()) {
            callback?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onStop() {
        super.onStop()
        permissionCallback = null
        // When suppression is on, updates still pending on the shared handler are dropped so that
        // none of them fires after this screen stops.
        if (suppressBackground) {
            backgroundHandler?.removeCallbacksAndMessages(null)
        }
        suppressBackground = false
    }

    protected fun setSuppressBackground(suppress: Boolean) {
        suppressBackground = suppress
    }

    protected fun isSuppressBackground(): Boolean {
        return suppressBackground
    }

    protected fun onEnterBackground() {
        if (!suppressBackground) {
            "App came in background".logToCrashlytics()
            disconnectSocket()
            HomeActivity.setActive(false)
        }
    }

    private fun onEnterForeground() {
        "App came in foreground".logToCrashlytics()
    }

    protected fun handleCallEnd(callEndIntent: Intent) {
        // If the extra is missing or has another type, this cast throws.
        val endReason = callEndIntent.getSerializableExtra("galrinex.CALL_END_REASON") as CallEndReason
        endReason.also {
            when (it) {
                CallEndReason.UNSUPPORTED_PROTOCOL_VERSION -> {
                    showUnsupportedVersionDialog()
                }

                else -> {}
            }
        }
    }

    private fun showOutdatedVersionDialog() {
        if (!isDestroyed && !shouldShowOutdatedWarning()) {
            // Button code 3 opens the store listing
            OutdatedProtocolVersionDialog(this) { button ->
                if (button == OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE)
                    // The update button opens the store listing. Any other button is passed on to
                    // onOutdatedProtocol.
                    openStore()
                else
                    onOutdatedProtocol(button)
            }
        }
    }

    protected fun showUnsupportedVersionDialog() {
        if (!isDestroyed) {
            // The dialog reports with a boolean whether the user chose to open the store.
            UnsupportedProtocolDialog(this) { openPlayStore ->
                if (openPlayStore)
                    openStore()
            }
        }
    }

    fun launchRingScreen(ring: IncomingRing) {
        Intent(this, RingActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing RingActivity on top of its task receives
            // the new intent instead of a second instance being created. NEW_TASK also allows the
            // launch to come from event callbacks.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            // The ring is passed as JSON text, so RingActivity has to parse it back from this
            // extra.
            putExtra("galrinex.INCOMING_RING", Gson().toJson(ring))
            startActivity(this)
        }
    }

    // permission: AUDIO (microphone), CAMERA, or 3 for notifications
    fun requestPermission(permission: Int, callback: (Boolean) -> Unit) {
        // Clears a leftover callback so that it neither blocks the background check in onPause nor
        // receives the result of this request.
        permissionCallback = null
        when {
            // An already granted camera or microphone permission answers at once, without showing
            // a dialog. Notifications are not pre-checked, so from Android 13 they always go through
            // the system request.
            permission == CAMERA && hasCameraPermission() -> callback(true)
            permission == AUDIO && hasRecordAudioPermission() -> callback(true)
            else -> {
                permissionCallback = callback
                // Request code 1 is fixed. onRequestPermissionsResult ignores the code and answers
                // whichever callback is stored.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        when (permission) {
                            CAMERA -> android.Manifest.permission.CAMERA
                            AUDIO -> android.Manifest.permission.RECORD_AUDIO
                            3 -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    android.Manifest.permission.POST_NOTIFICATIONS
                                } else {
                                    // Below 13 notifications need no runtime permission.
                                    permissionCallback = null
                                    // Returns from requestPermission before requestPermissions
                                    // runs, so no dialog is shown.
                                    return callback(true)
                                }
                            }

                            else -> { permissionCallback = null; return callback(false) }
                        }
                    ), 1
                )
            }
        }
    }

    fun connectSocket() {
        // Without a stored user this only logs. The login sends the user token together with the
        // saved push token.
        val user = AppContainer.from(this).store.loadUser()
        "RxActivity open persistent socket. User logged in? ${user != null}".logToCrashlytics()
        if (user != null) {
            getGalrinexClient()?.also {
                it.sendSocketLogin(
                    LoginParameters(user.token, getPreferences().getStringOrDefault("galrinex.prefs.gcmtoken"))
                )
            }
        }
    }

    private fun checkForBackground() {
        if (backgroundHandler == null) {
            // Handler() binds to the looper of the calling thread, which is the main thread here
            // because lifecycle callbacks run there.
            backgroundHandler = Handler()
        }
        backgroundHandler!!.removeCallbacksAndMessages(null)
        // Example: screen A pauses at 0 ms and schedules a background update for 1000 ms. Screen B
        // resumes at 200 ms, clears it and schedules a foreground update for 1200 ms, so the
        // socket stays open.
        backgroundHandler!!.postDelayed({
            updateForeground(false)
        }, BACKGROUND_DELAY)
    }

    private fun checkForFreshStart() {
        if (backgroundHandler == null) {
            backgroundHandler = Handler()
        }
        backgroundHandler!!.removeCallbacksAndMessages(null)
        backgroundHandler!!.postDelayed({ updateForeground(true) }, BACKGROUND_DELAY)
    }

    private fun updateForeground(inForeground: Boolean) {
        // Acts only when the state actually changes, so repeated updates with the same value do
        // nothing beyond storing it.
        if (BaseActivity.inForeground != inForeground) {
            if (inForeground) {
                // Resuming into the ring screen does not log a foreground entry.
                if (currentActivity !is RingActivity) {
                    onEnterForeground()
                }
            } else {
                onEnterBackground()
            }
        }
        BaseActivity.inForeground = inForeground
    }

    fun disconnectSocket() {
        getGalrinexClient()?.closeSocket()
    }

    protected fun getMainHandler(): Handler {
        return mainHandler
    }

    internal fun getGalrinexClient(): GalrinexClientImpl? {
        // There is no client without a logged-in user, so socket helpers that go through this
        // method do nothing then.
        return if (applicationContext.isLoggedIn()) {
            // Every call passes the same signalingEvents object, so events from the client go to
            // this activity's handlers.
            GalrinexClientImpl.persistentClient(signalingEvents, applicationContext, false)
        } else null
    }

    fun pingSocket() {
        // The elvis branch runs only when there is no client. In that case connectSocket finds no
        // logged-in user and only logs. A client without an open web socket is reconnected through
        // a login, and an open one is pinged.
        getGalrinexClient()?.also {
            val socket = it.getWebSocket()
            if (socket == null) {
                connectSocket()
            } else {
                it.sendSocketPing()
            }
        } ?: connectSocket()
    }

    fun declineIncomingCall() {
        "RxActivity send socket decline".logToCrashlytics()
        // Unlike the helpers above, this and logoutSocket call persistentClient directly, without
        // checking isLoggedIn.
        val client = GalrinexClientImpl.persistentClient(signalingEvents, applicationContext, false)
        client.declineCall(0)
    }

    fun logoutSocket() {
        val client = GalrinexClientImpl.persistentClient(signalingEvents, applicationContext, false)
        client.sendSocketLogout(serverUrl())
        (currentActivity as? HomeActivity)?.hideInfoMessage()
    }

    private val signalingEvents = object : RoomSignalingEvents {
        override fun onRingEnd(id: String) {
            dismissRing(id)
        }

        override fun onReconnected(id: String) {}

        override fun onChannelError(err: Throwable) {
            runOnUiThread {
                "$err".logError()
                // Only an IOException shown on the home screen produces the connection-lost
                // notice. Other errors are only logged.
                currentActivity.takeIf { ac -> ac is HomeActivity && err is IOException }
                    ?.also {
                        (it as HomeActivity).showConnectionLost()
                    }
            }
        }

        override fun onPongReceived() {
            // Runs on the thread the client calls from, not switched to the UI thread.
            currentActivity.takeIf { it is HomeActivity }?.also {
                (it as HomeActivity).cancelTimeout()
            }
        }

        override fun onChannelClose(message: WebSocketMessage?) {
            // Passes an empty id to the ring screen, if it is the current one.
            dismissRing("")
        }

        override fun onDestroy(disconnect: String) {}

        override fun onSocketOpen() {}

        override fun onMedia(message: WebSocketMessage) {}

        override fun onConnectedToRoom(params: SignalingParameters) {}

        override fun onMuteStateChanged(message: WebSocketMessage) {}

        override fun onCallback(message: WebSocketMessage) {}

        override fun onCallerLeft(id: String) {}

        override fun onRestart(signalingParameters: SignalingParameters, initiator: Boolean) {}

        override fun onTalking(id: String) {}

        override fun onIncomingRing(message: WebSocketMessage) {
            // Converts the socket message to an IncomingRing by serializing it and parsing it
            // back. Fields are matched by their JSON names.
            val result = Gson().toJson(message)
            val ring = Gson().fromJson(result, IncomingRing::class.java)
            launchRingScreen(ring)
        }

        override fun onIncomingRinging() {}

        override fun onReservedCodeNonExist() {}

        override fun onReservedCodeUnreachable(reason: WebSocketMessage) {}

        override fun onLineBusy(message: WebSocketMessage) {}

        override fun onOutcomeQueueCallUpdate(position: Int) {}

        override fun onIncomeQueueCallUpdate(position: Int) {
            runOnUiThread {
                onQueueUpdate(position)
            }
        }

        override fun onOutdatedVersion() {
            runOnUiThread { showOutdatedVersionDialog() }
        }

        override fun onUnsupportedVersion() {
            runOnUiThread { showUnsupportedVersionDialog() }
        }

        override fun onRecordingSpaceState(state: String) {}

        override fun onRoomLockChanged(locked: Boolean) {}

        override fun onRecordingInfo(avail: Array<String>) {}

        override fun onCallTimeout(message: WebSocketMessage) {}

        override fun onBrokenConnection(id: String) {}

        override fun updateVideoFitting(message: WebSocketMessage) {}

        override fun onReceivedChatMessage(message: WebSocketMessage) {}

        override fun onRemoteDescription(message: WebSocketMessage?) {}

        override fun onRemoteIceCandidate(message: WebSocketMessage?, lastLocation: String) {}
    }

    private fun openStore() {
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            // An ACTION_VIEW intent with a market URI for this app's package.
            data = Uri.parse("market://details?id=$packageName")
        })
    }

    fun <T> observe(stream: Observable<T>, block: Action1<T>) {
        if (disposables == null) {
            disposables = CompositeSubscription()
        }
        // Errors from the stream are only logged, and the subscription ends there.
        disposables!!.add(stream.subscribe({ value ->
            postChange(block, value)
        }) { error ->
            "$error".logError()
        })
    }

    private fun <T> postChange(onChange: Action1<T>, value: T) {
        // Values are posted to the main looper, so block runs on the UI thread whichever thread
        // the stream emits on.
        mainHandler.post { notifyChange(onChange, value) }
    }

    private fun <T> notifyChange(onChange: Action1<T>, value: T) {
        onChange.call(value)
    }

    /**
     * Only acts when the current screen is a RingActivity.
     */
    private fun dismissRing(id: String) {
        (currentActivity as? RingActivity)?.also { it.onCallEnded(id) }
    }

    companion object {
        /**
         * Last resumed screen, shared by all instances. Event handlers use it to reach the visible
         * screen.
         */
        private var currentActivity: BaseActivity? = null
        /**
         * Shared by all screens, so a flag set by one screen also affects the pause of another.
         * onResume and onStop reset it to false.
         */
        var suppressBackground = false
        /**
         * Sets the flag directly, without running the foreground or background handlers.
         */
        fun setInForeground(inForeground: Boolean) {
            this.inForeground = inForeground
        }

        /**
         * Grace period in milliseconds before a pause counts as leaving the app, which gives the
         * next screen time to resume.
         */
        private const val BACKGROUND_DELAY: Long = 1000

        // Whether the app is currently in the foreground.
        private var inForeground = false
        /**
         * Static, so a screen that resumes can cancel an update that a different screen scheduled
         * when it paused.
         */
        private var backgroundHandler: Handler? = null
    }
}
