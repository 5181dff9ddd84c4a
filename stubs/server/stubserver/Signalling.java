// Replacement for the app's own server (its REST and signalling hosts), not served here:
// the signalling WebSocket at /callservice/1.10 (login, rooms, rings, relaying between parties).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Signalling extends WebSocketServer {

    static final String PROTOCOL_VERSION = "1.10";
    static final String PATH = "/callservice/" + PROTOCOL_VERSION;
    /** Seconds a party whose socket dropped keeps its place for a reconnect (get_status reports it). */
    static final int RECONNECTION_TIMEOUT = 30;

    /** What is known about one socket: who logged in on it and where it takes part. */
    private static final class Client {
        Accounts.Account account;
        String pushToken;
        Room.Party party;
        /** The token api_auth_request issued on this socket, for api_auth to accept. */
        String apiToken;
    }

    private final Accounts accounts;
    private final Map<String, Room> rooms = new HashMap<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubserver-reconnect");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    Signalling(InetSocketAddress address, Accounts accounts) {
        super(address);
        this.accounts = accounts;
        setReuseAddr(true);
    }

    void startAndWait() throws IOException, InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IOException("signalling did not start", startError);
        }
    }

    void shutdown() throws InterruptedException {
        timers.shutdownNow();
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.err.println("stubserver signalling: " + ex);
        }
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client());
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            send(conn, message("unsupported_protocol_version"));
            conn.close(1000, "Closing channel");
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client c = conn.getAttachment();
        Room.Party p = c == null ? null : c.party;
        // Sockets closed while the server stops leave nothing to tell.
        if (p == null || timers.isShutdown()) return;
        if (p.room.parties.size() < 2) leave(p, "hangup");
        else p.dropTimer = timers.schedule(() -> dropped(p, conn), RECONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }

    private synchronized void dropped(Room.Party p, WebSocket conn) {
        if (p.conn == conn && p.room.parties.contains(p)) leave(p, "broken-connection");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        Client c = conn.getAttachment();
        switch (str(m, "type")) {
            case "login" -> login(conn, c, m);
            case "ping" -> {
                JsonObject pong = message("pong");
                pong.add("id", m.get("id"));
                send(conn, pong);
            }
            case "logout" -> {
                c.account = null;
                c.pushToken = null;
            }
            case "join" -> join(conn, c, m);
            case "new_description", "new_ice_candidate", "message", "set_mute_state", "set-video-fitting-mode",
                 "restart", "restart_ready" -> relay(c, m);
            case "lock_room" -> lock(c, true);
            case "unlock_room" -> lock(c, false);
            case "hangup" -> {
                if (c.party == null) callback(conn, m, null, "not_in_call");
                else callback(conn, m, leave(c.party, "hangup"), null);
            }
            case "decline" -> decline(conn, c);
            case "get_status" -> status(conn, c, m);
            case "start_recording" -> startRecording(conn, c, m);
            case "stop_recording" -> stopRecording(conn, c, m);
            case "reconnect" -> reconnect(conn, c, m);
            case "api_auth_request" -> {
                c.apiToken = Accounts.random(32);
                callback(conn, m, new JsonPrimitive(c.apiToken), null);
            }
            // No integrator keys here: any signature of the token this socket was issued passes.
            case "api_auth" -> callback(conn, m, null, c.apiToken == null || str(m, "signature").isEmpty() ? "invalid_credentials" : null);
            default -> { }
        }
    }

    /** {"type":"login","authToken":..,"push":{"vendor":"gcm","token":..}}; rings go to logged-in sockets. */
    private void login(WebSocket conn, Client c, JsonObject m) {
        c.account = accounts.byToken(str(m, "authToken"));
        c.pushToken = m.has("push") ? str(m.getAsJsonObject("push"), "token") : null;
        if (c.account == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "invalid_credentials");
            JsonObject out = message("error");
            out.add("error", error);
            send(conn, out);
        }
    }

    /** By room code: the first party waits, the second connects them. A code with "@" rings that handle. */
    private void join(WebSocket conn, Client c, JsonObject m) {
        if (c.party != null) {
            callback(conn, m, null, "repeat_join_attempted");
            return;
        }
        String code = str(m, "code").toLowerCase(Locale.ROOT);
        if (code.startsWith("@") || code.endsWith("@")) {
            ring(conn, c, m, code);
            return;
        }
        Room room = rooms.computeIfAbsent(code, k -> new Room(k, null));
        if (room.locked || room.parties.size() >= Room.MAX_PARTIES) {
            JsonObject busy = message("busy");
            busy.addProperty("reason", room.locked ? "room_locked" : "room_limit_reached");
            send(conn, busy);
            return;
        }
        c.party = room.add(conn, c.account, code);
        boolean full = room.parties.size() == Room.MAX_PARTIES;
        joinCallback(conn, m, full ? "joined" : "waiting", c.party);
        if (full) connect(room, conn);
    }

    private void ring(WebSocket conn, Client c, JsonObject m, String code) {
        String handle = code.replace("@", "");
        Accounts.Account callee = accounts.byName(handle);
        if (callee == null) {
            send(conn, message("nonexistent"));
            return;
        }
        List<WebSocket> devices = devices(callee, null);
        boolean onCall = getConnections().stream()
            .map(w -> (Client) w.getAttachment())
            .anyMatch(o -> o != null && o.account == callee && o.party != null);
        if (devices.isEmpty() || onCall) {
            JsonObject out = message(devices.isEmpty() ? "unreachable" : "busy");
            if (onCall) out.addProperty("reason", "on_call");
            out.addProperty("unavailabilityMessagingToken", accounts.issueMessageToken(callee));
            send(conn, out);
            return;
        }
        Room room = new Room(Accounts.random(10), callee);
        rooms.put(room.code, room);
        c.party = room.add(conn, c.account, code);
        send(conn, message("ringing"));
        joinCallback(conn, m, "waiting", c.party);
        JsonObject ring = message("ring");
        ring.addProperty("code", room.code);
        ring.addProperty("ownHandle", handle);
        // The caller's own handle goes with the ring only when the caller allows it.
        if (c.account != null && c.account.sendCodeWithRing) ring.addProperty("directCode", c.account.username);
        for (String key : new String[]{"referrer", "platform"}) {
            if (m.has(key)) ring.add(key, m.get(key));
        }
        devices.forEach(d -> send(d, ring));
    }

    /** The join's answer (CallbackResult): "waiting" for the first party, "joined" for the one who completes the room. */
    private static void joinCallback(WebSocket conn, JsonObject m, String type, Room.Party p) {
        JsonObject result = new JsonObject();
        result.addProperty("type", type);
        result.addProperty("partyOrder", p.order);
        result.addProperty("code", p.joinedCode);
        callback(conn, m, result, null);
    }

    private void connect(Room room, WebSocket answering) {
        Room.Party first = room.parties.get(0), second = room.parties.get(1);
        if (room.ringing) {
            room.ringing = false;
            ringEnd(room, "answered", answering);
        }
        send(second.conn, joined("callee_found", room, first, second));
        send(first.conn, joined("caller_joined", room, second, first));
    }

    /** The fields parseRoomParameters reads; on caller_joined "separated" makes that side the one that offers. */
    private JsonObject joined(String type, Room room, Room.Party other, Room.Party to) {
        JsonObject o = message(type);
        o.addProperty("id", other.id);
        o.addProperty("code", to.joinedCode);
        o.add("ice_servers", new JsonArray());
        o.addProperty("protocolVersion", PROTOCOL_VERSION);
        o.addProperty("separated", type.equals("caller_joined"));
        o.addProperty("pro", to.account != null && to.account.isPro);
        o.addProperty("partyOrder", other.order);
        if (room.callee != null && to.account != room.callee) o.addProperty("accountIdForBranding", room.callee.id);
        return o;
    }

    /** One-to-one: what one party sends reaches the other on its single "sender" connection. */
    private void relay(Client c, JsonObject m) {
        Room.Party from = c.party;
        if (from == null) return;
        JsonObject out = m.deepCopy();
        // The app sends this type with hyphens and reads it with underscores.
        if (str(m, "type").equals("set-video-fitting-mode")) out.addProperty("type", "set_video_fitting_mode");
        out.addProperty("channel", "sender");
        out.addProperty("from", from.id);
        out.addProperty("partyOrder", from.order);
        from.room.parties.stream().filter(p -> p != from).forEach(p -> send(p.conn, out));
    }

    private void lock(Client c, boolean locked) {
        if (c.party == null) return;
        c.party.room.locked = locked;
        JsonObject out = message(locked ? "room_locked" : "room_unlocked");
        c.party.room.parties.forEach(p -> send(p.conn, out));
    }

    /** The callee turns the ring down (the app sends call_id 0), or a party leaves. */
    private void decline(WebSocket conn, Client c) {
        List<Room> rung = rooms.values().stream().filter(r -> r.ringing && r.callee == c.account).toList();
        for (Room r : rung) {
            ringEnd(r, "declined", conn);
            end(r, "declined");
        }
        if (rung.isEmpty() && c.party != null) leave(c.party, "declined");
    }

    /** Returns the hangup result: a leave-a-message token when the callee never answered. */
    private JsonObject leave(Room.Party p, String reason) {
        Room room = p.room;
        room.parties.remove(p);
        detach(p);
        JsonObject result = new JsonObject();
        if (room.ringing) {
            ringEnd(room, reason, null);
            result.addProperty("unavailabilityMessagingToken", accounts.issueMessageToken(room.callee));
        }
        JsonObject left = message("caller_left");
        left.addProperty("id", p.id);
        room.parties.forEach(o -> send(o.conn, left));
        // A one-to-one call cannot go on with one party.
        end(room, reason);
        return result;
    }

    private void end(Room room, String reason) {
        JsonObject end = message("end");
        end.addProperty("reason", reason);
        for (Room.Party p : room.parties) {
            send(p.conn, end);
            detach(p);
        }
        room.parties.clear();
        rooms.remove(room.code);
    }

    private void detach(Room.Party p) {
        if (p.dropTimer != null) p.dropTimer.cancel(false);
        Client c = p.conn.getAttachment();
        if (c.party == p) c.party = null;
    }

    private void ringEnd(Room room, String reason, WebSocket except) {
        JsonObject out = message("ring_end");
        out.addProperty("reason", reason);
        devices(room.callee, except).forEach(d -> send(d, out));
    }

    private List<WebSocket> devices(Accounts.Account account, WebSocket except) {
        return getConnections().stream()
            .filter(w -> w != except && w.getAttachment() != null && ((Client) w.getAttachment()).account == account)
            .toList();
    }

    private void status(WebSocket conn, Client c, JsonObject m) {
        if (c.party == null) {
            callback(conn, m, null, "not_in_call");
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", c.party.id);
        result.addProperty("code", c.party.joinedCode);
        result.addProperty("reconnectionTimeout", RECONNECTION_TIMEOUT);
        callback(conn, m, result, null);
    }

    /** The result is the recording's file name without ".mp4". */
    private void startRecording(WebSocket conn, Client c, JsonObject m) {
        Room room = c.party == null ? null : c.party.room;
        if (room == null || room.parties.size() < Room.MAX_PARTIES) callback(conn, m, null, "not_in_call");
        else if (room.recording != null) callback(conn, m, null, "already_recording");
        else {
            room.recording = room.code + "_" + System.currentTimeMillis();
            room.recorder = c.party;
            callback(conn, m, new JsonPrimitive(room.recording), null);
            recordingInfo(room);
        }
    }

    private void stopRecording(WebSocket conn, Client c, JsonObject m) {
        Room room = c.party == null ? null : c.party.room;
        if (room == null || room.recording == null) callback(conn, m, null, "not_recording");
        else {
            callback(conn, m, new JsonPrimitive(room.recording), null);
            room.recording = null;
            recordingInfo(room);
        }
    }

    /** Tells the whole room which parties record: {"type":"recording_info","recordingIds":[party ids, as get_status gives]}. */
    private static void recordingInfo(Room room) {
        JsonArray ids = new JsonArray();
        if (room.recording != null) ids.add(room.recorder.id);
        JsonObject out = message("recording_info");
        out.add("recordingIds", ids);
        room.parties.forEach(p -> send(p.conn, out));
    }

    /** {"type":"reconnect","id":<own party id from get_status>,"call_id":..} on a new socket. */
    private void reconnect(WebSocket conn, Client c, JsonObject m) {
        String id = str(m, "id");
        Room.Party p = rooms.values().stream().flatMap(r -> r.parties.stream())
            .filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (p == null) {
            callback(conn, m, null, "not_in_call");
            JsonObject end = message("end");
            end.addProperty("reason", "broken-connection");
            send(conn, end);
            return;
        }
        detach(p);
        p.conn = conn;
        c.party = p;
        JsonObject result = new JsonObject();
        result.addProperty("id", p.id);
        callback(conn, m, result, null);
        // onReconnected clears the other party's "problems" view of this party (and is harmless on its own socket).
        JsonObject out = message("reconnected");
        out.addProperty("id", p.id);
        p.room.parties.forEach(o -> send(o.conn, out));
    }

    /** Answers join, reconnect, api_auth(_request), get_status, hangup and the recording requests under the request's call_id. */
    private static void callback(WebSocket conn, JsonObject request, JsonElement result, String error) {
        JsonObject o = message("callback");
        o.add("call_id", request.get("call_id"));
        if (error == null) {
            o.add("result", result);
        } else {
            JsonObject e = new JsonObject();
            e.addProperty("code", error);
            o.add("error", e);
        }
        send(conn, o);
    }

    private static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void send(WebSocket conn, JsonObject message) {
        if (conn.isOpen()) conn.send(message.toString());
    }
}
