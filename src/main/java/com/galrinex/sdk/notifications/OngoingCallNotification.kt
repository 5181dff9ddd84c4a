/*
 * Builds the persistent call notification that OngoingCallService shows, and creates the channel
 * it is posted to. The channel must exist before posting on API 26+, which is why
 * OngoingCallService.launch creates it before starting the service. The notification cannot be
 * dismissed. Tapping it opens the app's launcher activity, and its single action sends a HANGUP
 * intent back to OngoingCallService.
 */
package com.galrinex.sdk.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.galrinex.sdk.R
import com.galrinex.sdk.service.OngoingCallService

import java.util.Random

/**
 * Set on the first build after OngoingCallService.onCreate resets it for a new call. Later
 * rebuilds keep the same "when", so the chronometer does not restart.
 */
internal var startingTime = 0L

/**
 * Picked once per process, in the range 10000 to 109998, since nextInt(99999) gives 0 to 99998.
 * startForeground and notify both use this ID, so each rebuild replaces the posted notification
 * instead of adding a second one.
 */
internal val NOTIFICATION_ID = Random().nextInt(99999) + 10000
private const val ONGOING_CALL_CHANNEL_ID = "GalrinexOngoingCallChannel"

internal fun Context.buildOngoingCallNotification(callerName: String): Notification {
    // FLAG_IMMUTABLE exists only from API 23, hence the version check. With request code 0 and
    // FLAG_UPDATE_CURRENT, repeated builds reuse and update the same PendingIntent.
    val contentIntent = PendingIntent.getActivity(
        this,
        0,
        packageManager.getLaunchIntentForPackage(packageName),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = NotificationCompat.Builder(this, ONGOING_CALL_CHANNEL_ID)
    if (startingTime == 0L) {
        startingTime = System.currentTimeMillis()
    }
    // setOnlyAlertOnce keeps the frequent rebuilds from the service from sounding again. Together
    // with setUsesChronometer and the fixed setWhen, the notification shows elapsed call time.
    builder
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentTitle(callerName)
        .setContentText(getString(R.string.grv_ongoing_call_notification_content))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setWhen(startingTime)
        .setColor(ContextCompat.getColor(this, R.color.grv_primary))
        .setStyle(createOngoingCallNotificationStyle(this, callerName))
        .setUsesChronometer(true)
        .setAutoCancel(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true)
        .setSmallIcon(R.drawable.grv_ic_notification_small)

    builder
        .addAction(createAction(this, OngoingCallService.Action.HANGUP, R.string.grv_ongoing_call_notification_disconnect_action, R.drawable.grv_hang_phone))

    return builder.build()
}

private fun createAction(context: Context, action: OngoingCallService.Action, titleId: Int, icon: Int): NotificationCompat.Action {
    val receiverIntent = Intent(context, OngoingCallService::class.java)
    receiverIntent.action = action.name

    // getService points back at the service itself, so pressing the button delivers an
    // onStartCommand whose intent action is the enum name, for example "HANGUP".
    val actionIntent = PendingIntent.getService(context, 0, receiverIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Action(
        icon,
        context.getString(titleId),
        actionIntent
    )
}

/**
 * The expanded view repeats the same title and text as the collapsed one.
 */
private fun createOngoingCallNotificationStyle(context: Context, callerName: String): NotificationCompat.BigTextStyle {
    return NotificationCompat.BigTextStyle()
        .setBigContentTitle(callerName)
        .bigText(context.getString(R.string.grv_ongoing_call_notification_content))
}

internal fun Context.createOngoingConferenceNotificationChannel() {
    // Can only be done on API 26+
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Once a channel exists, later edits to importance, lights or vibration below do not reach
    // devices that already created it.
    if (notificationManager.getNotificationChannel(ONGOING_CALL_CHANNEL_ID) != null) {
        // Channel is already set up
        return
    }

    // The user-visible name of the channel.
    val name = getString(R.string.ongoing_call_notification_channel_name)
    // Default importance with lights, vibration and the badge turned off.
    val importance = NotificationManager.IMPORTANCE_DEFAULT
    val mChannel = NotificationChannel(ONGOING_CALL_CHANNEL_ID, name, importance)
    mChannel.enableLights(false)
    mChannel.enableVibration(false)
    mChannel.setShowBadge(false)
    notificationManager.createNotificationChannel(mChannel)
}
