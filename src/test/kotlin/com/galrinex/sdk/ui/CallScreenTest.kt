/*
 * Drives CallActivity end to end against the stub signalling server prepared by TestDevice.
 * startCall builds the launch intent and installs the shared events listener, Peer objects play
 * the other party over a raw websocket, and the listener's lists record what the SDK reports back.
 * until polls a condition while draining the paused main looper, because server replies arrive on
 * socket threads and UI changes are posted to the main thread. connect chains the join, offer and
 * answer, and an ICE candidate until the fragment reports ICE connected. After each test the call
 * is ended and the SDK's static socket must clear, so the next test starts from nothing.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galrinex.sdk.Galrinex
import com.galrinex.sdk.R
import com.galrinex.sdk.api.signaling.WebSocketClient
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.service.OngoingCallService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ui.TestDevice
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** The call screen against the stub server; the other party is a socket speaking the protocol. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    /**
     * Result intents passed to callEnd, in order. The multi-outcome test counts them, one per
     * ended call.
     */
    private val ended = ArrayList<Intent>()
    private val established = ArrayList<String>()
    /**
     * Each pair is isRecording to isChangedToPaused, exactly as recordingStateChanged received
     * them.
     */
    private val recordings = ArrayList<Pair<Boolean, Boolean>>()
    /**
     * Tokens the SDK asked the host to sign. Their count shows how many authorisation rounds have
     * begun.
     */
    private val tokensToSign = ArrayList<String>()
    /**
     * Installed on CallContainerFragment's static field by startCall, before each activity is
     * built.
     */
    private val events = object : Galrinex.EventsListener {
        override fun requestToSignApiAuthToken(token: String) { tokensToSign += token }
        override fun callEstablished(callId: String) { established += callId }
        override fun callEnd(data: Intent, isError: Boolean) { ended += data }
        override fun callInit(audioCall: Boolean, callCode: String) {}
        override fun recordingFilename(filename: String) {}
        override fun recordingStateChanged(isRecording: Boolean, isChangedToPaused: Boolean) { recordings += isRecording to isChangedToPaused }
    }
    /**
     * Every Peer adds itself in its init, so closeSockets closes all of them, including ones a
     * test created inline or left open when it failed.
     */
    private val peers = ArrayList<Peer>()
    private lateinit var call: ActivityController<CallActivity>

    /** Another app on the signalling socket. */
    private inner class Peer : org.java_websocket.client.WebSocketClient(URI("ws://127.0.0.1:${TestDevice.server.wsPort()}/callservice/1.10")) {
        // Filled on the socket's own thread and drained on the test thread, hence a thread-safe
        // queue.
        val received = LinkedBlockingQueue<JsonObject>()
        init {
            // connectBlocking returns only after the handshake, so a send made right after
            // construction goes out on an open socket.
            connectBlocking()
            peers += this
        }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received += JsonParser.parseString(message).asJsonObject }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}

        // Builds a flat JSON object. JsonObject values nest as objects and every other value goes
        // in through toString, so call_id 1 is sent as the string "1".
        fun send(vararg fields: Pair<String, Any>) = send(JsonObject().apply {
            fields.forEach { (k, v) -> if (v is JsonObject) add(k, v) else addProperty(k, v.toString()) }
        }.toString())

        // Messages of any other type are polled and discarded, so callers must ask for types in
        // the order the server sends them.
        fun next(type: String): JsonObject {
            var found: JsonObject? = null
            // found is set inside the lambda and doubles as the loop's exit test. until fails the
            // test after 10 s if no such message arrives.
            until { received.poll()?.let { if (it["type"].asString == type) found = it }; found != null }
            return found!!
        }
    }

    @Before
    fun device() = TestDevice.prepare()

    // The intent Galrinex.initCall builds for the Galrinex app, or with a client id for another app.
    private fun startCall(code: String, clientId: String = ""): CallActivity {
        val app = RuntimeEnvironment.getApplication()
        CallContainerFragment.eventsListener = events
        val intent = Intent(app, CallActivity::class.java)
            .putExtra(Galrinex.GRV_RES_CALL_CODE, code)
            .putExtra("galrinex.VIDEO_CALL", true)
            .putExtra("galrinex.FULL_SCREEN", true)
            .putExtra("galrinex.SECURE_CALL_SCREEN", false)
            .putExtra("galrinex.CLIENT_ID", clientId)
            .putExtra("galrinex.IS_GALRINEX_APP", clientId.isEmpty())
            .putExtra("galrinex.APP_VERSION", "1.0")
        // setup() takes the activity through to resumed; idle() then runs whatever it posted to
        // the main looper.
        call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        idle()
        return call.get()
    }

    // The app's socket (the SDK's one persistent client).
    private fun appSocket(): okhttp3.WebSocket? {
        // Reads the SDK's private static client field by reflection. A null result means no client
        // exists, which the tests use as "the call's socket is closed".
        val field = Class.forName("com.galrinex.sdk.api.signaling.GalrinexClientImpl").getDeclaredField("webSocketClient")
        field.isAccessible = true
        return (field.get(null) as WebSocketClient?)?.webSocket
    }

    // The app joins first (its join goes out as its socket opens), then the peer, which answers
    // the app's offer.
    private fun connect(code: String): Peer {
        startCall(code)
        // Waits for the app's socket so the app joins before the peer; the 300 ms pause covers the
        // app's join still in flight.
        until { appSocket() != null }
        Thread.sleep(300)
        val peer = Peer()
        peer.send("type" to "join", "code" to code, "call_id" to 1)
        peer.next("callee_found")
        // The app sends its offer after callee_found. The peer answers by echoing the offer's sdp
        // back with type answer.
        val offer = peer.next("new_description")
        peer.send("type" to "new_description", "channel" to "sender", "sdp" to JsonObject().apply {
            addProperty("type", "answer")
            addProperty("sdp", offer["sdp"].asJsonObject["sdp"].asString)
        })
        peer.send("type" to "new_ice_candidate", "channel" to "sender", "candidate" to JsonObject().apply {
            addProperty("sdpMid", "0")
            addProperty("sdpMLineIndex", 0)
            // A single host candidate on the loopback address, after which the test waits for the
            // app to report ICE connected.
            addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")
        })
        // iceConnected is static on CallContainerFragment, not held per activity.
        until { CallContainerFragment.iceConnected }
        return peer
    }

    /**
     * Runs everything queued on the paused main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms, idling the main looper between tries, and fails with "timed out" once 10
     * s of wall time have passed.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    private fun CallActivity.view(id: Int): View = findViewById(id)

    @After
    fun closeSockets() {
        // Ends a call that is still running so its socket closes. A finished activity has already
        // ended its call.
        if (::call.isInitialized && !call.get().isFinishing) call.get().fragment.disconnectWithoutBackgrounding()
        peers.forEach { it.closeBlocking() }
        // The call's socket is closed before the next test opens one.
        until { appSocket() == null }
    }

    @Test
    fun roomCodeCallWaitsForTheOtherPartyAndConnects() {
        val activity = startCall("Room1")
        // The code typed as "Room1" appears lower-cased in the link, which is why the peer below
        // joins "room1".
        assertEquals("videocall.example/room1", (activity.view(R.id.call_link_text) as TextView).text.toString())
        // Alone in the room the app shows the waiting text; once the other party is found, that the call is being established.
        val progress = activity.view(R.id.basic_waiting_progress_text) as TextView
        until { progress.text.toString() == "Waiting for the other person to join this code" }

        val peer = Peer()
        // The peer must use the lower-cased code to land in the same room as the app.
        peer.send("type" to "join", "code" to "room1", "call_id" to 1)
        assertEquals("room1", peer.next("callee_found")["code"].asString)
        assertEquals("offer", peer.next("new_description")["sdp"].asJsonObject["type"].asString)
        until { progress.text.toString() == "Establishing the call…" }
    }

    @Test
    fun theOtherPartyJoinsAndTheCallIsEstablished() {
        connect("room2")
        val activity = call.get()

        assertEquals(listOf("room2"), established)
        // The waiting layout's parent is hidden once the call is established.
        assertEquals(View.GONE, activity.view(R.id.basic_waiting_layout_container).let { (it.parent as View).visibility })
        // Our own view swapped in and out again: the other party's video shows, no placeholder over it.
        repeat(2) { activity.view(R.id.video_surface_renderer_frame).performClick() }
        idle()
        val maximized = activity.view(R.id.call_statics_holder) as ViewGroup
        assertEquals(View.GONE, maximized.findViewById<View>(R.id.static_video_placeholder).visibility)
        // Moving the main looper's clock forward 2 s advances the call duration shown in the
        // control bar to "00:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("00:02", (activity.view(R.id.controlbar_call_duration) as TextView).text.toString())
    }

    @Test
    fun aHandleIsRungAndTheCallStartsWhenItAnswers() {
        val erin = Peer()
        // Erin logs in on her own socket before she is called. The 300 ms pause lets the login
        // reach the server, so the handle can be rung.
        erin.send("type" to "login", "authToken" to TestDevice.signup("erin"))
        Thread.sleep(300)
        val activity = startCall("@Erin")
        // The handle entered as "@Erin" is displayed as "erin@".
        assertEquals("erin@", (activity.view(R.id.direct_call_code_text) as TextView).text.toString())

        val ring = erin.next("ring")
        until { (activity.view(R.id.direct_waiting_progress_text) as TextView).text.toString() == "Ringing…" }
        // Erin answers by joining the code carried in the ring message; the app then finds her and
        // sends an offer.
        erin.send("type" to "join", "code" to ring["code"].asString, "call_id" to 1)
        erin.next("callee_found")
        assertEquals("offer", erin.next("new_description")["sdp"].asJsonObject["type"].asString)
    }

    @Test
    fun joiningAWaitingPartyShowsTheJoinedCallBeforeItConnects() {
        val peer = Peer()
        peer.send("type" to "join", "code" to "room9", "call_id" to 1)
        // The peer joins first and is told to wait. The app then joins the same room and the peer
        // is told caller_joined.
        assertEquals("waiting", peer.next("callback")["result"].asJsonObject["type"].asString)
        val activity = startCall("room9")

        peer.next("caller_joined")
        until { (activity.view(R.id.controlbar_code) as TextView).text.toString() == "Code: room9" }
        assertEquals(View.GONE, activity.view(R.id.basic_waiting_layout_container).let { (it.parent as View).visibility })
        // No answer is ever sent here, so the joined screen is shown while ICE is still
        // unconnected.
        assertEquals(false, CallContainerFragment.iceConnected)
    }

    @Test
    fun anotherAppHasTheServersTokenSignedBeforeItJoins() {
        startCall("room10", "client-1")
        until { tokensToSign.size == 1 }
        // Authorising with an empty string ends the first attempt with INVALID_CREDENTIALS.
        Galrinex.authorize("")
        assertEquals(CallEndReason.INVALID_CREDENTIALS, reason(endedCall()))

        val peer = Peer()
        peer.send("type" to "join", "code" to "room10", "call_id" to 1)
        startCall("room10", "client-1")
        until { tokensToSign.size == 2 }
        // The second attempt asks for a new token. Answering with "signature-of-" followed by that
        // token lets the join through, which the waiting peer sees as caller_joined.
        Galrinex.authorize("signature-of-" + tokensToSign[1])
        peer.next("caller_joined")
    }

    @Test
    fun chatMessagesGoBothWays() {
        val peer = connect("room3")
        val activity = call.get()

        // Open first: a message to a closed chat starts the button's endless pulse.
        activity.view(R.id.button_chat).performClick()
        until { activity.view(R.id.chat_transparent).visibility == View.VISIBLE }
        peer.send("type" to "message", "message" to "hello :)")
        // Waits until the chat list holds two items after the peer's message.
        until { activity.findViewById<RecyclerListView>(R.id.chat_messages).adapter!!.itemCount == 2 }
        // The ":)" the peer sent is shown as the character this escape pair encodes.
        assertEquals("hello \uD83D\uDE42", (activity.view(R.id.message_incoming_text) as TextView).text.toString())

        (activity.view(R.id.chat_screen_message_input) as EditText).setText(" hi ")
        until { activity.view(R.id.chat_screen_send_btn).isEnabled }
        activity.view(R.id.chat_screen_send_btn).performClick()
        assertEquals("hi", peer.next("message")["message"].asString)
    }

    @Test
    fun aRecordingStartedAndStoppedThroughTheSdkIsAnnouncedToBothParties() {
        val peer = connect("room11")
        Galrinex.toggleRecording(true, 0)
        // The app records; the other side does not.
        until { recordings.isNotEmpty() }
        assertEquals(true to false, recordings.single())
        // The peer is sent the list of recording ids: one while recording, and an empty list after
        // it stops.
        assertEquals(1, peer.next("recording_info")["recordingIds"].asJsonArray.size())

        Galrinex.toggleRecording(false, 0)
        until { recordings.size == 2 }
        assertEquals(false to false, recordings[1])
        assertEquals(0, peer.next("recording_info")["recordingIds"].asJsonArray.size())
    }

    @Test
    fun muteAndVideoReachTheOtherPartyAndTheButtons() {
        val peer = connect("room4")
        val activity = call.get()

        activity.view(R.id.button_disable_microphone).performClick()
        assertTrue(peer.next("set_mute_state")["muted"].asBoolean)
        idle()
        // After idling, the button shows the muted state that was just sent.
        assertTrue(activity.view(R.id.button_disable_microphone).isActivated)
        // The SDK's own control: on again
        Galrinex.toggleAudio(true)
        assertEquals(false, peer.next("set_mute_state")["muted"].asBoolean)

        activity.view(R.id.button_disable_video_call).performClick()
        until { activity.view(R.id.button_disable_video_call).isActivated }
        assertEquals(false, activity.fragment.peerController.videoCallEnabled)
    }

    @Test
    fun hangingUpSendsTheResultToTheCaller() {
        val peer = connect("room5")
        val activity = call.get()
        (activity.view(R.id.chat_screen_message_input) as EditText).setText("bye")
        until { activity.view(R.id.chat_screen_send_btn).isEnabled }
        activity.view(R.id.chat_screen_send_btn).performClick()
        // Three seconds of looper time pass before hang-up, which becomes the call duration of 3
        // in the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        activity.view(R.id.button_call_disconnect).performClick()
        assertEquals("hangup", peer.next("end")["reason"].asString)
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("room5", result.getStringExtra(Galrinex.GRV_RES_CALL_CODE))
        assertEquals(3, result.getIntExtra(Galrinex.GRV_RES_CALL_DURATION, -1))
        assertEquals(CallEndReason.USER, result.getSerializableExtra(Galrinex.GRV_RES_CALL_END_REASON))
        // The one "bye" message sent above is counted in the result.
        assertEquals(1, result.getIntExtra(Galrinex.GRV_RES_MESSAGES_SENT, -1))
        // The result intent set on the activity is the same one passed to callEnd.
        assertEquals(listOf(result), ended)
    }

    /**
     * Waits for the activity to finish and for its socket to clear before returning the result, so
     * the next startCall cannot overlap the old call.
     */
    private fun endedCall(): Intent {
        until { call.get().isFinishing }
        until { appSocket() == null }
        return shadowOf(call.get()).resultIntent
    }

    private fun reason(result: Intent) = result.getSerializableExtra(Galrinex.GRV_RES_CALL_END_REASON)

    @Test
    fun aBusyUnreachableOrUnknownCalleeEndsWithItsReason() {
        startCall("@nobody")
        // A handle the server does not know ends the call with HANDLE_NONEXIST.
        assertEquals(CallEndReason.HANDLE_NONEXIST, reason(endedCall()))

        // Unreachable: a message is left, and the result says to whom.
        TestDevice.signup("carol")
        val activity = startCall("@carol")
        until { activity.findViewById<View>(R.id.leave_message) != null }
        (activity.view(R.id.leave_message_message) as EditText).setText("call me back")
        activity.view(R.id.leave_message_submit).performClick()
        // 200 ms of looper time lets the delayed close run after the form is submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val left = endedCall()
        assertEquals(CallEndReason.HANDLE_UNREACHABLE, reason(left))
        assertEquals("@carol", left.getStringExtra(Galrinex.GRV_RES_LEFT_MESSAGE_TO))

        // Busy on another call: the message form is offered and dismissed.
        val dave = Peer()
        dave.send("type" to "login", "authToken" to TestDevice.signup("dave"))
        // Dave is logged in and already in a room, which makes him busy when the app calls him.
        dave.send("type" to "join", "code" to "daves-room", "call_id" to 1)
        val busy = startCall("@dave")
        until { busy.findViewById<View>(R.id.leave_message) != null }
        busy.view(R.id.leave_message_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(CallEndReason.HANDLE_BUSY, reason(endedCall()))

        // A full room
        Peer().send("type" to "join", "code" to "full", "call_id" to 1)
        // Two peers fill the room "full", so the app's join is refused. These inline peers still
        // register themselves in peers for cleanup.
        Peer().send("type" to "join", "code" to "full", "call_id" to 1)
        Thread.sleep(300)
        startCall("full")
        assertEquals(CallEndReason.ROOM_LIMIT_REACHED, reason(endedCall()))
        // One result for each of the four ended calls above.
        assertEquals(4, ended.size)
    }

    @Test
    fun theBackKeyGalrinexEndCallAndTheNotificationActionEachHangUp() {
        startCall("room6")
        until { appSocket() != null }
        call.get().onBackPressed()
        assertEquals(CallEndReason.USER, reason(endedCall()))

        startCall("room7")
        until { appSocket() != null }
        Galrinex.endCall()
        assertEquals(CallEndReason.USER, reason(endedCall()))

        startCall("room8")
        until { appSocket() != null }
        // A service started with the HANGUP action ends the running call, just like the
        // notification's hang-up button.
        Robolectric.buildService(OngoingCallService::class.java, Intent().setAction("HANGUP")).create().startCommand(0, 1)
        assertEquals(CallEndReason.USER, reason(endedCall()))
    }
}
