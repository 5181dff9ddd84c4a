/*
 * Bridges a system broadcast into the in-process LocalBroadcastManager, so streams from
 * localBroadcasts can match it with their IntentFilter.
 */
package com.galrinex.sdk.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

// Forwards the received intent as a local broadcast
internal class OngoingCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
