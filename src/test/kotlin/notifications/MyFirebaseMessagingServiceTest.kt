/*
 * Checks the app's push service against the stub server. A ring push makes the service log the
 * stored user's socket in, so a Caller joining that user's handle is answered "ringing", and the
 * service then posts a full-screen ring notification. When the caller hangs up unanswered, the
 * ring notification is replaced by a missed-call notification, a recent call and a higher badge
 * count. Pushes of type user_joined post a code notification, and pushes from any sender other
 * than the app's own are ignored. onNewToken stores the push token, and the server then holds it
 * for the socket's login.
 */
package notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import app.AppContainer
import app.deeplink.editPreferences
import com.galrinex.galrinex_android.R
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import model.CallDirection
import model.RecentCall
import model.User
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import ui.TestDevice
import ui.screens.call.RingActivity
import ui.screens.home.HomeActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val http = OkHttpClient()
    /**
     * The app's own sender id. Messages that carry any other sender are ignored by the service.
     */
    private val sender = context.getString(R.string.gcm_defaultSenderId)

    @Before
    fun device() = TestDevice.prepare()

    @After
    fun leave() = TestDevice.leave()

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Signs the callee up on the server and stores it as the app's user. */
    private fun loggedIn(username: String) = AppContainer.from(context).store.saveUser(
        User(TestDevice.signup(username), "$username@example.com", username, "", "", true, true, null, false))

    /** A caller on its own socket, speaking the protocol as JSON. */
    private inner class Caller(username: String) : WebSocketListener() {
        val received = LinkedBlockingQueue<JsonObject>()
        // The socket starts connecting on construction, and OkHttp queues the login sent in init
        // until it opens.
        val socket: WebSocket = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:${TestDevice.server.wsPort()}/callservice/1.10").build(), this)

        init {
            socket.send("""{"type":"login","authToken":"${TestDevice.signup(username)}"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(JsonParser.parseString(text).asJsonObject)
        }

        /** Rings the callee once its socket login has reached the server. */
        fun ring(callee: String) {
            // Joins the handle until the server answers "ringing". "unreachable" means the
            // callee's login has not reached the server yet, so the join is retried after 50 ms.
            // Any other answer, or none within 10 s, fails the assertion.
            while (true) {
                socket.send("""{"type":"join","code":"@$callee","call_id":1}""")
                val answer = received.poll(10, TimeUnit.SECONDS)?.get("type")?.asString
                if (answer == "ringing") return
                assertEquals("unreachable", answer)
                Thread.sleep(50)
            }
        }
    }

    /**
     * Up to 500 tries 20 ms apart, about 10 s, returning the first non-null value and otherwise
     * failing with "no" plus the description.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(500) {
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    /**
     * Only active notifications are searched, so a cancelled one reads as null.
     */
    private fun posted(id: Int): Notification? = notifications.activeNotifications.firstOrNull { it.id == id }?.notification

    private fun ringPush() = RemoteMessage(sender, mapOf("type" to "ring", "code" to "x"))

    @Test
    fun ringPushLogsTheSocketInSoTheRingArrivesAsAFullScreenNotification() {
        loggedIn("bob")
        service().onMessageReceived(ringPush())

        Caller("carol").ring("bob")

        // 1001 is the id the ring notification is posted under.
        val ring = waitFor("ring notification") { posted(1001) }
        assertEquals("Incoming call", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("@carol", ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The ring is both insistent and ongoing.
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0)
        assertTrue(ring.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val screen = shadowOf(ring.fullScreenIntent).savedIntent
        assertEquals(RingActivity::class.java.name, screen.component!!.className)
        // The ring screen's intent carries the ring as JSON, naming both the caller and the
        // callee's own handle.
        val json = JsonParser.parseString(screen.getStringExtra("galrinex.INCOMING_RING")).asJsonObject
        assertEquals("carol", json["directCode"].asString)
        assertEquals("bob", json["ownHandle"].asString)
        // The ring is also kept in HomeActivity's static incomingRing.
        assertEquals("carol", HomeActivity.incomingRing!!.directCode)
    }

    @Test
    fun unansweredRingBecomesAMissedCallARecentCallAndAHigherBadge() {
        // ShortcutBadger's default badger broadcasts to a launcher that takes badge counts.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "launcher"; name = "Badges" } })
        // The badge starts at 2, so a single missed call should raise it to 3.
        context.editPreferences("galrinex.prefs.badge_count" to 2)
        loggedIn("dave")
        // What the Recents tab shows.
        val recents = AtomicReference<List<RecentCall>>()
        // The subscriber keeps only the latest list the store emits.
        AppContainer.from(context).store.recentCallsObservable.subscribe { recents.set(it) }
        service().onMessageReceived(ringPush())
        val caller = Caller("erin")
        caller.ring("dave")
        waitFor("ring notification") { posted(1001) }

        // The caller hangs up before the ring is answered.
        caller.socket.send("""{"type":"hangup"}""")

        val missed = waitFor("missed-call notification") {
            // Any notification other than the ring is the missed-call notification.
            notifications.activeNotifications.firstOrNull { it.id != 1001 }?.notification
        }
        assertNull(posted(1001))
        assertEquals("Missed call to dave from @erin", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(HomeActivity::class.java.name, shadowOf(missed.contentIntent).savedIntent.component!!.className)
        val recent = recents.get().single()
        assertEquals("@erin", recent.code)
        assertEquals(CallDirection.DIRECT_INCOMING, recent.direction)
        // The last broadcast carrying badge_count is the one sent for this missed call.
        val badge = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last { it.hasExtra("badge_count") }
        assertEquals(3, badge.getIntExtra("badge_count", 0))
    }

    @Test
    fun ringScreenOpenedFromTheNotificationEndsAnUnansweredRingAsOneMissedCall() {
        loggedIn("fay")
        service().onMessageReceived(ringPush())
        val caller = Caller("gus")
        caller.ring("fay")
        val ring = waitFor("ring notification") { posted(1001) }
        // The ring screen is opened from the notification's full-screen intent.
        val screen = Robolectric.buildActivity(RingActivity::class.java, shadowOf(ring.fullScreenIntent).savedIntent).setup().get()

        caller.socket.send("""{"type":"hangup"}""")

        // The main looper is idled on every try so the screen's closing can run; takeIf yields
        // null until the activity is finishing.
        waitFor("ring screen closing") { shadowOf(Looper.getMainLooper()).idle(); screen.isFinishing.takeIf { it } }
        assertNull(posted(1001))
        // Exactly one notification remains: the screen and the service together produce a single
        // missed call.
        val missed = notifications.activeNotifications.single().notification
        assertEquals("Missed call to fay from @gus", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun userJoinedPushShowsTheCodeNotificationThatOpensHomeAndOtherSendersAreIgnored() {
        // "999" is not the app's sender id, so nothing is posted.
        service().onMessageReceived(RemoteMessage("999", mapOf("type" to "user_joined", "number" to "zzz")))
        assertTrue(notifications.activeNotifications.isEmpty())

        service().onMessageReceived(RemoteMessage(sender, mapOf("type" to "user_joined", "number" to "room42")))

        // The code notification is posted under id 1.
        val notification = posted(1)!!
        assertEquals("room42", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(context.getString(R.string.push_notification_content_not_registered_user),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val home = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("room42", home.getStringExtra("galrinex.CALL_CODE"))
    }

    @Test
    fun newTokenIsStoredAndSentWithTheSocketLogin() {
        // The token is stored before any user logs in, and it goes to the server with the socket
        // login that the ring push triggers.
        service().onNewToken("fcm-token-1")
        loggedIn("fred")

        service().onMessageReceived(ringPush())
        Caller("gina").ring("fred")
        waitFor("ring notification") { posted(1001) }

        // The server keeps each socket's push token with its login.
        val signalling = StubServer::class.java.getDeclaredField("signalling").apply { isAccessible = true }.get(TestDevice.server) as WebSocketServer
        val tokens = signalling.connections.mapNotNull { it.getAttachment<Any>() }
            .map { c -> c.javaClass.getDeclaredField("pushToken").apply { isAccessible = true }.get(c) }
        assertTrue(tokens.contains("fcm-token-1"))
    }
}
