/*
 * Checks the ongoing-call foreground service under Robolectric. launch records a service start,
 * and that intent is replayed through a service built by hand so the notification posted under
 * NOTIFICATION_ID can be read. The notification's first action intent is then fed back into
 * onStartCommand while the event bus is watched, showing that the hang-up button reaches listeners
 * as an Action. A second test checks that each new service instance stamps its notification with
 * its own start time rather than reusing the earlier one.
 */
package com.galrinex.sdk.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.galrinex.sdk.notifications.NOTIFICATION_ID
import com.galrinex.sdk.utils.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallServiceTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchShowsTheCallerAndTheHangUpActionIsPublished() {
        OngoingCallService.launch(context, hashMapOf(EXTRA_CALLER_NAME_KEY to "Alice"))
        // nextStartedService takes the intent that launch recorded on the shadow application, so
        // the built service receives exactly the extras launch attached, including the caller name
        // the title is checked against.
        val launched = shadowOf(context).nextStartedService
        val service = Robolectric.buildService(OngoingCallService::class.java, launched).create().startCommand(0, 1).get()
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals("Alice", shadowOf(notifications.getNotification(NOTIFICATION_ID)).contentTitle)

        val published = ArrayList<OngoingCallService.Action>()
        // The subscription is opened just before the hang-up intent is delivered and closed right
        // after, so only events from that one onStartCommand call end up in published.
        val subscription = EventBus.listen(OngoingCallService.Action::class.java).subscribe { published.add(it) }
        // The notification's hang-up action starts the service with this intent.
        val hangUp = shadowOf(notifications.getNotification(NOTIFICATION_ID).actions[0].actionIntent).savedIntent
        // Start id 2 follows the first start's id 1, so this is a second delivery to a service
        // that is already running.
        service.onStartCommand(hangUp, 0, 2)
        subscription.unsubscribe()

        assertEquals(listOf(OngoingCallService.Action.HANGUP), published)
        // The action string of the notification's intent equals the enum constant's name, which is
        // how the service turns the string back into an Action.
        assertEquals(OngoingCallService.Action.HANGUP.name, hangUp.action)
    }

    @Test
    fun aLaterCallsNotificationCountsFromItsOwnStart() {
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val first = Robolectric.buildService(OngoingCallService::class.java).create().startCommand(0, 1)
        // `when` is the notification's timestamp; it is read before destroy so it belongs to the
        // first instance.
        val firstCall = notifications.getNotification(NOTIFICATION_ID).`when`
        first.destroy()
        // The 50 ms pause makes a fresh start time strictly larger in milliseconds, so the check
        // below passes only if the timestamp is taken again at each start.
        Thread.sleep(50)
        Robolectric.buildService(OngoingCallService::class.java).create().startCommand(0, 1)
        assertTrue(notifications.getNotification(NOTIFICATION_ID).`when` > firstCall)
    }
}
