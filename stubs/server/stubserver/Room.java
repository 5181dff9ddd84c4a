// Replacement for the app's own server (its REST and signalling hosts), not served here:
// one call room, keyed by its call code, and the parties in it.
package stubserver;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

final class Room {

    /** Parties are joined peer to peer, over the one "sender" connection each side has. */
    static final int MAX_PARTIES = 2;

    static final class Party {
        final String id = Accounts.random(10);
        final Room room;
        final int order;
        final String joinedCode;
        final Accounts.Account account;
        WebSocket conn;
        ScheduledFuture<?> dropTimer;

        Party(Room room, int order, String joinedCode, Accounts.Account account, WebSocket conn) {
            this.room = room;
            this.order = order;
            this.joinedCode = joinedCode;
            this.account = account;
            this.conn = conn;
        }
    }

    final String code;
    /** For a direct call: the account that is rung. */
    final Accounts.Account callee;
    boolean ringing;
    boolean locked;
    String recording;
    /** The party that started the running recording. */
    Party recorder;
    final List<Party> parties = new ArrayList<>();
    private int nextOrder = 1;

    Room(String code, Accounts.Account callee) {
        this.code = code;
        this.callee = callee;
        this.ringing = callee != null;
    }

    Party add(WebSocket conn, Accounts.Account account, String joinedCode) {
        Party p = new Party(this, nextOrder++, joinedCode, account, conn);
        parties.add(p);
        return p;
    }
}
