/*
 * Handles taps on the ongoing-call notification body: while CallContainerFragment reports ICE
 * connected it brings CallActivity forward, otherwise it removes the notification.
 */
package com.galrinex.sdk.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galrinex.sdk.notifications.closeOngoingCallNotification
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment

internal class NotificationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (CallContainerFragment.iceConnected) {
            val launchIntent = Intent(context, CallActivity::class.java)
            // SINGLE_TOP reuses a CallActivity already on top instead of stacking another;
            // NEW_TASK is needed to start an activity from a receiver context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(launchIntent)
        }
        else
            context.closeOngoingCallNotification()
    }
}
