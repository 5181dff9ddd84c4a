/*
 * Receives Firebase data messages and turns them into call notifications. A ring push shows
 * nothing by itself: it opens a persistent signaling socket with the stored user token and the
 * saved FCM token. The socket listener's onIncomingRing then saves the ring as pendingRing and
 * either starts RingActivity directly (before Android Q) or posts an ongoing full-screen
 * notification with id 1001. When the socket closes or the ring ends while that notification is
 * still active, the notification is cancelled, HomeActivity.STATE is reset, and any pendingRing
 * becomes a missed-call notification. A user_joined push posts a call-code notification instead,
 * and onNewToken stores the token that later socket logins send.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.deeplink.editPreferences
import com.galrinex.sdk.extensions.getNotificationManager
import app.deeplink.getPreferences
import app.deeplink.getStringOrDefault
import app.deeplink.isLoggedIn
import app.deeplink.incrementBadgeCount
import app.deeplink.logToCrashlytics
import app.deeplink.recordException
import app.deeplink.toggleSpeakerphone

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.Galrinex
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage

import com.google.gson.Gson

import model.CallDirection
import model.IncomingRing
import model.PushMessage

import app.AppContainer

import ui.screens.call.RingActivity
import ui.screens.home.HomeActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val ringType = "ring"
    private val ringWithLocationType = "ring_w_location"
    private val userJoinedType = "user_joined"

    /**
     * Set by showIncomingRing and consumed once by resetHomeAndPendingRing, which turns it into a
     * missed-call notification and nulls it, so each shown ring yields at most one missed-call
     * entry. It lives on this service instance only.
     */
    private var pendingRing: IncomingRing? = null

    companion object {
        /**
         * Cancels by the fixed ring id; calling it when no ring notification is showing does
         * nothing.
         */
        fun cancelRingNotification(context: Context) {
            context.getNotificationManager().cancel(1001)
        }

        fun showMissedCallNotification(context: Context, incomingRing: IncomingRing) {

            // The badge count goes up once per missed-call notification, before it is built or
            // posted.
            context.incrementBadgeCount()

            val notificationActivity = Intent(context, HomeActivity::class.java).apply {
                putExtra("galrinex.FROM_NOTIFICATION", true)
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }

            // FLAG_ONE_SHOT lets this intent fire only once; a request code per notification keeps
            // one notification's tap from cancelling another's.
            val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_ONE_SHOT
            }
            // toInt() keeps only the low 32 bits of the millisecond clock, so the request code can
            // be negative. Codes still differ for calls made in different milliseconds.
            val pendingIntent = PendingIntent.getActivity(
                context, System.currentTimeMillis().toInt(),
                notificationActivity, piFlags
            )

            val notification = NotificationCompat.Builder(
                context,
                "galrinex_notification_channel_01"
            )
                .setSmallIcon(R.drawable.grv_ic_notification_small)
                .setContentTitle(incomingRing.getMissedNotificationText(context.resources))
                .setContentText(context.getString(R.string.push_notification_missed_call_text))
                .setColor(ContextCompat.getColor(context, R.color.grv_primary))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // createNotificationChannel with an id that already exists keeps the importance first
            // set, so repeating it on every post only refreshes the channel name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "galrinex_notification_channel_01",
                    "vidline",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                context.getNotificationManager().createNotificationChannel(notificationChannel)
            }

            // The id also comes from the clock, so each missed call gets its own entry instead of
            // replacing the previous one. Two posts within the same millisecond would share an id.
            context.getNotificationManager().notify(System.currentTimeMillis().toInt(), notification)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages whose sender equals the configured sender id are handled; anything else is
        // dropped without logging.
        if (remoteMessage.from == getString(R.string.gcm_defaultSenderId)) {
            // Handle the data message here.
            val dataObj = remoteMessage.data

            "MyFirebaseMessagingService received notification".logToCrashlytics()

            val notifType = dataObj["type"]
            // The string map is serialized to JSON and parsed back, so IncomingRing fields are
            // filled from data keys with matching names. This runs before the type is checked.
            val incomingRing: IncomingRing = Gson().fromJson(
                Gson().toJson(dataObj), IncomingRing::class.java
            )

            // Both ring types take the same path. A missing or unknown type matches no branch, so
            // nothing is shown.
            when (notifType) {
                ringType -> {
                    sendSocketLoginForRing(incomingRing)
                }
                ringWithLocationType -> {
                    sendSocketLoginForRing(incomingRing)
                }
                userJoinedType -> {
                    val number = dataObj["number"]
                    // A user_joined push without a "number" key throws a NullPointerException
                    // here.
                    showCallCodeNotification(PushMessage(notifType, number!!))
                }
            }

        }
    }

    private fun hasRingNotification(): Boolean {
        val manager = getNotificationManager()

        // activeNotifications needs API 23. The only caller reaches this behind the Q check.
        return manager.activeNotifications.any {
            it.id == 1001
        }
    }

    // Only acts on Android Q or newer
    private fun clearStaleRingNotification() {
        // Cancel runs before the reset because the reset may post the missed-call notification.
        // Below Q the ring was shown as an activity with no 1001 notification, so this block never
        // runs there and pendingRing is not converted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasRingNotification()) {
            cancelRingNotification(this)
            resetHomeAndPendingRing()
        }
    }

    /**
     * Only onChannelClose, onChannelError, onIncomingRing and onRingEnd act; every other callback
     * is empty.
     */
    private val signalingListener = object: RoomSignalingEvents {
        override fun onConnectedToRoom(params: SignalingParameters) {
        }

        override fun onChannelClose(message: WebSocketMessage?) {
            // A socket closing while the ring notification is up is treated like the ring ending.
            clearStaleRingNotification()
        }

        override fun onChannelError(throwable: Throwable) {
            throwable.recordException()
        }

        override fun onCallTimeout(message: WebSocketMessage) {
        }

        override fun onCallerLeft(channel: String) {
        }

        override fun onRemoteDescription(message: WebSocketMessage?) {

        }

        override fun onReservedCodeNonExist() {
        }

        override fun onLineBusy(message: WebSocketMessage) {
        }

        override fun onIncomingRing(message: WebSocketMessage) {
            // The socket message is re-serialized and parsed into IncomingRing, matching fields by
            // name, just as push data is parsed.
            val remoteString = Gson().toJson(message)

            val incomingRing: IncomingRing = Gson().fromJson(remoteString, IncomingRing::class.java)

            showIncomingRing(incomingRing)
        }

        override fun onRingEnd(endCode: String) {
            clearStaleRingNotification()
        }

        override fun onReservedCodeUnreachable(message: WebSocketMessage) {
        }

        override fun onIncomingRinging() {
        }

        override fun onRemoteIceCandidate(message: WebSocketMessage?, channel: String) {
        }

        override fun onUnsupportedVersion() {
        }

        override fun onOutdatedVersion() {
        }

        override fun onSocketOpen() {

        }

        override fun onCallback(message: WebSocketMessage) {

        }

        override fun onReceivedChatMessage(message: WebSocketMessage) {

        }

        override fun updateVideoFitting(message: WebSocketMessage) {

        }

        override fun onBrokenConnection(id: String) {

        }

        override fun onDestroy(channel: String) {

        }

        override fun onReconnected(id: String) {

        }

        override fun onRestart(params: SignalingParameters, isOrganizer: Boolean) {

        }

        override fun onTalking(id: String) {

        }

        override fun onMuteStateChanged(message: WebSocketMessage) {

        }

        override fun onRoomLockChanged(locked: Boolean) {

        }

        override fun onPongReceived() {

        }

        override fun onOutcomeQueueCallUpdate(queueCount: Int) {

        }

        override fun onIncomeQueueCallUpdate(queueCount: Int) {

        }

        override fun onMedia(message: WebSocketMessage) {

        }

        override fun onRecordingInfo(recordingInfo: Array<String>) {

        }

        override fun onRecordingSpaceState(hasSpace: String) {

        }

    }

    // Logs in to signaling so the ring itself arrives through the socket listener
    private fun sendSocketLoginForRing(incomingRing: IncomingRing) {
        // With no stored user, nothing happens: no wake lock, no login, and the ring is never
        // shown.
        val auth = AppContainer.from(this).store.loadUser()

        if (auth != null) {
            // The CPU is kept awake for up to 5 seconds so the socket can connect and deliver the
            // ring.
            this.acquireWakeLock()
            val signaling = GalrinexClientImpl.persistentClient(
                signalingListener,
                this,
                false
            )
            // The FCM token comes from the preference key written in onNewToken.
            signaling.sendSocketLogin(LoginParameters(
                auth.token,
                getPreferences().getStringOrDefault("galrinex.prefs.gcmtoken")))
        }
    }

    /**
     * These flags take HomeActivity out of ringing and back to listening for rings.
     */
    private fun resetHomeAndPendingRing() {
        HomeActivity.STATE.setShowRinging(false)
        HomeActivity.STATE.setIncomingRing(null)
        HomeActivity.STATE.setListenForRingReceiver(true)
        HomeActivity.STATE.setStartVerificationFlow(true)

        // Clearing pendingRing inside let stops a later close or end event from posting a second
        // missed call for the same ring.
        pendingRing?.let { showMissedCallNotification(this, it); pendingRing = null }
    }

    private fun showCallCodeNotification(message: PushMessage) {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("galrinex.CALL_CODE", message.code)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.action = Intent.ACTION_MAIN

        // With request code 0 and FLAG_UPDATE_CURRENT, every call-code notification shares one
        // PendingIntent. A newer one overwrites the CALL_CODE extra, so tapping an older
        // notification opens with the newest code.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val callIntent = PendingIntent.getActivity(
            this, 0, intent,
            piFlags
        )

        val callClickUri = Uri.parse(("android.resource://" + getPackageName()) + "/"
                + R.raw.bell)

        this.toggleSpeakerphone()

        // The notification text depends on whether a user is logged in.
        val info = if (isLoggedIn()) {
            R.string.push_notification_content
        } else {
            R.string.push_notification_content_not_registered_user
        }

        // The channel is set through setChannelId below rather than in the constructor; both give
        // the same channel.
        val notification = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.grv_ic_notification_small)
            .setContentTitle(message.code)
            .setContentText(getString(info))
            .setColor(ContextCompat.getColor(this, R.color.grv_primary))
            .setAutoCancel(true)
            .setSound(callClickUri, AudioManager.STREAM_MUSIC)
            .setContentIntent(callIntent)
            .setChannelId("galrinex_notification_channel_01")
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "galrinex_notification_channel_01",
                "vidline",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            getNotificationManager().createNotificationChannel(notificationChannel)
        }

        // Posting is handed to checkShowNotification instead of calling notify here.
        Galrinex.checkShowNotification(this, notification)
    }

    private fun showIncomingRing(ring: IncomingRing) {
        // pendingRing and STATE are set before any UI, so a close or end event that arrives while
        // the ring notification is showing turns this ring into a missed call.
        pendingRing = ring
        HomeActivity.STATE.setShowRinging(true)
        HomeActivity.STATE.setIncomingRing(ring)

        "MyFirebaseMessagingService starting ring activity".logToCrashlytics()

        // Used as the bottom of the back stack for the answer actions, so leaving RingActivity
        // returns to HomeActivity.
        val homeActivity = Intent(this, HomeActivity::class.java)
        val incomingRingIntent = Intent(this, RingActivity::class.java)
        incomingRingIntent.putExtra("galrinex.INCOMING_RING", Gson().toJson(ring))
        incomingRingIntent.putExtra("galrinex.RING_FROM_BACKGROUND", true)

        // The four RingActivity intents carry the same ring JSON and background flag. They differ
        // only in which action boolean is added.
        val answerIntentVideo = Intent(this, RingActivity::class.java)
        answerIntentVideo.putExtra("galrinex.INCOMING_RING", Gson().toJson(ring))
        answerIntentVideo.putExtra("galrinex.RING_FROM_BACKGROUND", true)
        answerIntentVideo.putExtra("galrinex.ANSWER_VIDEO_CALL", true)

        val answerIntentAudio = Intent(this, RingActivity::class.java)
        answerIntentAudio.putExtra("galrinex.INCOMING_RING", Gson().toJson(ring))
        answerIntentAudio.putExtra("galrinex.RING_FROM_BACKGROUND", true)
        answerIntentAudio.putExtra("galrinex.ANSWER_AUDIO_CALL", true)

        val declineIntent = Intent(this, RingActivity::class.java)
        declineIntent.putExtra("galrinex.INCOMING_RING", Gson().toJson(ring))
        declineIntent.putExtra("galrinex.RING_FROM_BACKGROUND", true)
        declineIntent.putExtra("galrinex.DECLINE", true)

        // The call is added to recents as soon as the ring is shown, before any answer. The last
        // argument is true when directCode is empty.
        AppContainer.from(this).store.addRecentCall(
            ring.getLocationValue(resources), CallDirection.DIRECT_INCOMING,
            ring.directCode.isEmpty()
        )

        // Below Q the ring screen is launched straight from the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            incomingRingIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            startActivity(incomingRingIntent);
        } else {
            val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Request codes 0 to 3 must stay distinct. The intents differ only in extras, which
            // PendingIntent matching ignores, so a shared code would merge them, and
            // FLAG_UPDATE_CURRENT would give every action the last intent's extras.
            val fullScreenIntent = PendingIntent.getActivity(
                this,
                0,
                incomingRingIntent,
                piFlags
            )

            val answerVideo = PendingIntent.getActivities(
                this, 1,
                arrayOf(homeActivity, answerIntentVideo), piFlags
            )

            val answerAudio = PendingIntent.getActivities(
                this, 2,
                arrayOf(homeActivity, answerIntentAudio), piFlags
            )

            val decline = PendingIntent.getActivity(
                this, 3,
                declineIntent, piFlags
            )

            val ringUri = Uri.parse(("android.resource://" + getPackageName()) + "/"
                    + R.raw.ring)

            // Channel 00 is separate from the default channel 01 so it can have high importance,
            // ring sound and vibration. PRIORITY_MAX covers devices that ignore channels.
            val builder = NotificationCompat.Builder(
                this,
                "galrinex_notification_channel_00"
            )
                .setSmallIcon(R.drawable.grv_ic_notification_small)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setTimeoutAfter(30000)
                .setContentTitle(ring.getIncomingCallLabel(resources))
                .setContentText(ring.getLocationValue(resources))
                .setColor(ContextCompat.getColor(this, R.color.grv_primary))
                .addAction(0, getString(R.string.decline), decline)
                .addAction(0, getString(R.string.answer_audio), answerAudio)
                .addAction(0, getString(R.string.answer_video), answerVideo)
                .setFullScreenIntent(fullScreenIntent, true)

            val notification = builder.build()

            // FLAG_INSISTENT makes the ring sound repeat until the notification is cancelled or
            // opened.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "galrinex_notification_channel_00",
                    "vidline",
                    NotificationManager.IMPORTANCE_HIGH
                )
                // Waits 500 ms, vibrates for 1000 ms, then pauses for 2000 ms.
                notificationChannel.vibrationPattern = longArrayOf(500, 1000, 2000)
                notificationChannel.enableVibration(true)
                val att = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                notificationChannel.setSound(ringUri, att)
                // VISIBILITY_PUBLIC shows the caller label and location on the lock screen.
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                getNotificationManager().createNotificationChannel(notificationChannel)
            }
            // Id 1001 must match cancelRingNotification and hasRingNotification, or the ring
            // can no longer be found or cancelled.
            getNotificationManager().notify(1001, notification)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stored under the key that sendSocketLoginForRing reads, so the next ring login sends the
        // new token.
        applicationContext.editPreferences("galrinex.prefs.gcmtoken" to token)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A new wake lock is created on each call, and acquire(5000) releases it on its own after
        // 5 seconds.
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Vidline: device wakelock")
        wakeLock.acquire(5000)
    }

}
