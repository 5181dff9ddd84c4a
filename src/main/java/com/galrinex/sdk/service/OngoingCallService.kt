/*
 * A foreground service that keeps the ongoing-call notification up for a call and relays the
 * notification's button presses. launch packs the caller data into a bundle and starts the
 * service. onCreate goes to the foreground at once, and each onStartCommand rebuilds the
 * notification with the parsed caller name and publishes any intent action to EventBus. abort
 * stops the service.
 */
package com.galrinex.sdk.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.notifications.NOTIFICATION_ID
import com.galrinex.sdk.notifications.buildOngoingCallNotification
import com.galrinex.sdk.notifications.createOngoingConferenceNotificationChannel
import com.galrinex.sdk.notifications.startingTime
import com.galrinex.sdk.utils.EventBus

private const val EXTRA_DATA_KEY = "extraDataKey"
private const val EXTRA_DATA_BUNDLE_KEY = "extraDataBundleKey"
const val EXTRA_CALLER_NAME_KEY = "EXTRA_CALLER_NAME_KEY"

internal class OngoingCallService : Service() {

    enum class Action {
        HANGUP
    }

    companion object {
        /**
         * The caller name must be a String under EXTRA_CALLER_NAME_KEY in extraData; otherwise the
         * notification title stays empty.
         */
        fun launch(context: Context, extraData: HashMap<Any, Any>) {
            context.createOngoingConferenceNotificationChannel()
            val intent = Intent(context, OngoingCallService::class.java)
            val bundle = Bundle().apply {
                putSerializable(EXTRA_DATA_KEY, extraData)
            }
            intent.putExtra(EXTRA_DATA_BUNDLE_KEY, bundle)

            // On API 26+ a service started this way must call startForeground within a short time,
            // and onCreate does so first. The catch covers the RuntimeException that
            // startForegroundService or startService throws when the start is refused.
            val startResult = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: RuntimeException) {
                "OngoingCallService: error while starting service $e".logError()
                e.logCs()
                return
            }

            // startService returns null when no matching service could be found.
            if (startResult == null) {
                "OngoingCallService: service not started".logError()
            }
        }

        fun abort(context: Context) {
            context.stopService(Intent(context, OngoingCallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun tryParseCallerName(intent: Intent?): String? {
        return try {
            val extraDataBundle = intent?.getBundleExtra(EXTRA_DATA_BUNDLE_KEY)
            // If the bundle or the map is missing, the cast of null throws. A missing or
            // non-String name also throws. Both cases land in the catch and yield null.
            val extraData = extraDataBundle?.getSerializable(EXTRA_DATA_KEY) as HashMap<*, *>
            extraData[EXTRA_CALLER_NAME_KEY] as String
        } catch (e: Exception) {
            "OngoingCallService: failed to parse caller name".logCs()
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        // startForeground is called right away with an empty name. onStartCommand then replaces
        // the notification under the same ID with the real name. A new service is a new call, so
        // its notification counts from now.
        startingTime = 0L
        val notification = applicationContext.buildOngoingCallNotification("")
        startForeground(NOTIFICATION_ID, notification)
        "OngoingCallService: foreground service started".logCs()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callerName = tryParseCallerName(intent)
        val notification = applicationContext.buildOngoingCallNotification(callerName ?: "")
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the foreground ID swaps the blank-named notification from onCreate for the
        // named one.
        notificationManager.notify(NOTIFICATION_ID, notification)

        // Get action and insert into the event bus
        val actionString = intent?.action
        // Intents from launch carry no action, so only the notification button publishes. valueOf
        // throws for any string that matches no Action name.
        if (!actionString.isNullOrEmpty()) {
            EventBus.publish(Action.valueOf(actionString))
        }

        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }
}
