/*
 * Drives the process-wide signaling client from GalrinexClientImpl.persistentClient against the
 * local server that TestDevice starts. Each test uses a fresh RecordingSignalingEvents, whose next
 * call blocks until the named callback arrives. Peer plays the second party on its own OkHttp
 * socket speaking raw JSON, so what the client sends is checked as the JSON the other side
 * receives. The last test calls onMessage directly, with no socket, and reads the event queue in
 * order.
 */
package com.galrinex.sdk.api.signaling

import android.app.Application
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.response.WebSocketMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SessionDescription
import ui.TestDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalrinexClientImplTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()

    /**
     * Before each test, the server's addresses are set as system properties and the package gets a
     * signing certificate. The server itself starts once, lazily, on first use.
     */
    @Before
    fun device() = TestDevice.prepare()

    /** A second party on its own socket, speaking the protocol as JSON. */
    private inner class Peer : WebSocketListener() {
        val received = LinkedBlockingQueue<JsonObject>()
        // The socket opens as soon as a Peer is built, on the same protocol path whose version the
        // client later reports as 1.10.
        val socket: WebSocket = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:${TestDevice.server.wsPort()}/callservice/1.10").build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(JsonParser.parseString(text).asJsonObject)
        }

        fun send(json: String) = socket.send(json)

        fun next(type: String): JsonObject {
            while (true) {
                // Each wait is up to 10 s per message. Messages of other types are dropped rather
                // than kept, so a later call for that type will not find them.
                val message = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $type")
                if (message["type"].asString == type) return message
            }
        }
    }

    /** A party already in the room [code]: the server has handled its join when this returns. */
    private fun peerIn(code: String) = Peer().apply {
        send("""{"type":"join","code":"$code","call_id":1}""")
        // The ping follows the join on the same socket, and the helper returns only once that
        // ping's pong has come back.
        send("""{"type":"ping","id":1}""")
        next("pong")
    }

    @Test
    fun loginIsFollowedByPingAndRingsReachTheLoggedInSocket() {
        val events = RecordingSignalingEvents()
        val client = GalrinexClientImpl.persistentClient(events, context)

        // The login carries the token that TestDevice.signup got by registering alice over HTTP. A
        // pong must then follow even though the test sends no ping.
        client.sendSocketLogin(LoginParameters(TestDevice.signup("alice"), "gcm-token"))
        events.next("onPongReceived")

        val caller = Peer()
        // A join whose code is @ plus a handle is expected to ring the socket logged in under that
        // handle, and the ring names the handle without the @.
        caller.send("""{"type":"join","code":"@alice","call_id":1}""")
        val ring = events.next("onIncomingRing") as WebSocketMessage
        assertEquals("alice", ring.ownHandle)
        caller.socket.close(1000, null)
    }

    @Test
    fun joinedPartiesExchangeDescriptionsCandidatesAndChat() {
        val peer = peerIn("room7")

        val events = RecordingSignalingEvents()
        val client = GalrinexClientImpl.persistentClient(events, context)
        // The code differs from the peer's room7 only in case, yet the peer below gets
        // caller_joined, so codes are expected to match regardless of case. The 7 is passed again
        // to closeRoomConnection.
        client.joinRoom(CallConnectionParameters("Room7", "", "", ""), 7)

        val params = events.next("onConnectedToRoom") as SignalingParameters
        // The peer was in the room first, so this client is not the initiator.
        assertFalse(params.initiator)
        assertFalse(params.isCallerJoined)
        assertEquals("1.10", params.protocolVersion)
        assertTrue(peer.next("caller_joined")["separated"].asBoolean)

        client.sendSdp(SessionDescription(SessionDescription.Type.OFFER, "v=0\r\n"), "sender")
        assertEquals("offer", peer.next("new_description")["sdp"].asJsonObject["type"].asString)
        client.sendLocalIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"), "sender")
        assertEquals(0, peer.next("new_ice_candidate")["candidate"].asJsonObject["sdpMLineIndex"].asInt)

        // The answer arrives as a raw WebSocketMessage, and WebSocketJsonParser turns it into a
        // SessionDescription of type ANSWER.
        peer.send("""{"type":"new_description","sdp":{"type":"answer","sdp":"v=0\r\n"}}""")
        val answer = WebSocketJsonParser.parseSessionDescription(events.next("onRemoteDescription") as WebSocketMessage)
        assertEquals(SessionDescription.Type.ANSWER, answer.type)
        peer.send("""{"type":"message","message":"hello"}""")
        assertEquals("hello", (events.next("onReceivedChatMessage") as WebSocketMessage).message)

        client.closeRoomConnection(false, 7)
        peer.next("end")
    }

    @Test
    fun whileIceIsDownMessagesWaitAndTheReconnectGoesFirst() {
        val peer = peerIn("room8")
        val events = RecordingSignalingEvents()
        val client = GalrinexClientImpl.persistentClient(events, context)
        client.joinRoom(CallConnectionParameters("room8", "", "", ""), 8)
        events.next("onConnectedToRoom")
        client.sendGetStatus(8)
        // The status reply comes through onCallback with a result map whose id is this client's
        // own connection id, which the reconnect below uses.
        val ownId = ((events.next("onCallback") as WebSocketMessage).result as Map<*, *>)["id"] as String

        // While ICE is reported down, the chat message is held back. The reconnect, though sent
        // after it, must reach the server first, and the held message goes out once ICE is
        // reported up again.
        client.notifyIceConnectionChange(false)
        client.sendChatMessage("after the reconnect")
        client.sendSocketReconnect(ReconnectParameters(ownId, 8))
        assertEquals(ownId, events.next("onReconnected"))
        client.notifyIceConnectionChange(true)

        assertEquals("after the reconnect", peer.next("message")["message"].asString)
        client.closeRoomConnection(false, 8)
        peer.next("end")
    }

    @Test
    fun aRoomJoinedRightAfterTheSocketClosedGetsANewSocket() {
        peerIn("room13")
        val events = RecordingSignalingEvents()
        val client = GalrinexClientImpl.persistentClient(events, context)
        // No party is in room12, and the test waits for onCallback, not onConnectedToRoom.
        client.joinRoom(CallConnectionParameters("room12", "", "", ""), 12)
        events.next("onCallback")

        client.closeRoomConnection(true, 12)
        // This join comes straight after the socket is closed with true, and must still reach
        // room13, where peerIn left a party.
        client.joinRoom(CallConnectionParameters("room13", "", "", ""), 13)
        events.next("onConnectedToRoom")
        client.closeRoomConnection(true, 13)
    }

    @Test
    fun incomingMessagesAreDispatchedByTypeAndUnknownTypesAreSkipped() {
        val events = RecordingSignalingEvents()
        val client = GalrinexClientImpl.persistentClient(events, context)

        // Each call must be dispatched before onMessage returns, as the plain poll calls below
        // expect. An unknown type adds no event.
        client.onMessage("""{"type":"room_locked"}""")
        client.onMessage("""{"type":"no_such_type"}""")
        client.onMessage("""{"type":"queued","order":2}""")
        client.onMessage("""{"type":"destroy"}""")
        client.onMessage("""{"type":"restart_ready","channel":"p2","ice_servers":[{"url":"stun:127.0.0.1"}]}""")
        client.onMessage("""{"type":"recording_info","recordingIds":["r1"]}""")

        assertEquals("onRoomLockChanged" to true, events.events.poll())
        assertEquals("onOutcomeQueueCallUpdate" to 2, events.events.poll())
        assertEquals("onDestroy" to "sender", events.events.poll())
        val (restart, isOfferer) = events.events.poll()!!.second as Pair<*, *>
        assertTrue((restart as SignalingParameters).initiator)
        assertEquals("p2", restart.channel)
        assertEquals(1, restart.iceServers.size)
        assertFalse(isOfferer as Boolean)
        assertEquals("onRecordingInfo" to listOf("r1"), events.events.poll())
        assertEquals(null, events.events.poll())
    }
}
