/*
 * Builds, posts and cancels one ongoing-call notification under a fixed id, and turns local
 * broadcasts into an Rx stream. Tapping the notification body sends a broadcast to
 * NotificationReceiver, while its hang-up action sends a broadcast whose action is the disconnect
 * string. closeOngoingCallNotification removes the notification by the same id that
 * showOngoingCallNotification posts with. localBroadcasts registers a fresh receiver for each
 * subscriber.
 */
package com.galrinex.sdk.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.notificationManager
import com.galrinex.sdk.receivers.NotificationReceiver
import rx.Observable
import rx.subscriptions.Subscriptions

/**
 * Action of the hang-up intent; a receiver must filter on this exact string to get the tap.
 */
internal val ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT = "com.galrinex.galrinex_android.disconnect"
/**
 * Shared by show and close, so reposting replaces the existing notification instead of adding a
 * second one.
 */
internal val ONGOING_CALL_NOTIFICATION_ID = 7889
internal val ONGOING_CALL_NOTIFICATION_INTENT_REQUEST_CODE_DISCONNECT = 1999

/**
 * FLAG_UPDATE_CURRENT makes repeated calls reuse the pending intent matching this request code and
 * action, updating it rather than creating another.
 */
private fun Context.createOngoingDisconnectIntent() = PendingIntent.getBroadcast(this, 
        ONGOING_CALL_NOTIFICATION_INTENT_REQUEST_CODE_DISCONNECT, 
        Intent(ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT), PendingIntent.FLAG_UPDATE_CURRENT)

private fun Context.createOngoingCallNotificationStyle(callerName: String): NotificationCompat.BigTextStyle {
    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.bigText(callerName)
    bigTextStyle.setSummaryText(this.getString(R.string.grv_ongoing_call_notification_content))
    return bigTextStyle
}

/**
 * Posts or replaces the call notification, with callerName as both the title and the expanded big
 * text.
 */
internal fun Context.showOngoingCallNotification(callerName: String) {
    logCs("Show ongoing call notification")
    val intent = Intent(this, NotificationReceiver::class.java)
    val pendingIntent = PendingIntent.getBroadcast(this, 
            0,  intent, PendingIntent.FLAG_UPDATE_CURRENT)
    
    val builder = NotificationCompat.Builder(this)
    
    builder.setSmallIcon(R.drawable.grv_ic_notification_small)
    builder.setContentTitle(callerName)
    builder.setContentText(this.getString(R.string.grv_ongoing_call_notification_content))
    builder.setWhen(System.currentTimeMillis())
    // Ongoing stops the user from swiping it away, so it stays until it is cancelled by id.
    builder.setOngoing(true)
    builder.color = ContextCompat.getColor(this, R.color.grv_primary)
    builder.setStyle(this.createOngoingCallNotificationStyle(callerName))
    builder.priority = NotificationCompat.PRIORITY_HIGH
    builder.setCategory(NotificationCompat.CATEGORY_CALL)
    builder.setTicker(this.getString(R.string.grv_ongoing_call_notification_content))
    builder.setShowWhen(true)
    builder.setContentIntent(pendingIntent)
    builder.addAction(R.drawable.grv_hang_phone, 
            this.getString(R.string.grv_ongoing_call_notification_disconnect_action), 
            this.createOngoingDisconnectIntent())
    // Later reposts under the same id update the content without alerting again.
    builder.setOnlyAlertOnce(true)
            
    // A SecurityException from notify is logged and swallowed, so the caller continues with no
    // notification shown.
    try {
        notificationManager.notify(ONGOING_CALL_NOTIFICATION_ID, builder.build())
    } catch (e: SecurityException){
        logCs(e)
    }
}

internal fun Context.closeOngoingCallNotification() {
    logCs("Hide ongoing call notification")
    notificationManager.cancel(ONGOING_CALL_NOTIFICATION_ID)
}

// Emits local broadcasts matching the filter; the receiver is unregistered on unsubscribe
internal fun Context.localBroadcasts(filter: IntentFilter): Observable<Intent> =
        Observable.create<Intent> { subscriber ->
            val broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    logDebug("Notification received localbroadcast")
                    subscriber.onNext(intent)
                }
            }
            // Each subscription registers its own receiver, so two subscribers each get every
            // matching intent.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
            subscriber.add(Subscriptions.create {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
            })
        }
