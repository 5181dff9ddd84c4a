// Replacement for the app's own server (its REST and signalling hosts), not served here:
// starts the REST server and the signalling WebSocket on 127.0.0.1, sharing one set of accounts.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer {

    private final HttpServer http;
    private final Signalling signalling;

    private StubServer(HttpServer http, Signalling signalling) {
        this.http = http;
        this.signalling = signalling;
    }

    /** Port 0 takes any free port. REST: http://127.0.0.1:httpPort/api/...; signalling: ws://127.0.0.1:wsPort/callservice/1.10. */
    public static StubServer start(int httpPort, int wsPort) throws IOException, InterruptedException {
        Accounts accounts = new Accounts();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new RestApi(accounts));
        http.start();
        Signalling signalling = new Signalling(new InetSocketAddress("127.0.0.1", wsPort), accounts);
        try {
            signalling.startAndWait();
        } catch (IOException | InterruptedException e) {
            http.stop(0);
            throw e;
        }
        return new StubServer(http, signalling);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return signalling.getPort();
    }

    public void stop() {
        try {
            signalling.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
    }

    /** Arguments: HTTP port, WebSocket port. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("REST http://127.0.0.1:" + server.httpPort()
            + "  signalling ws://127.0.0.1:" + server.wsPort() + Signalling.PATH);
    }
}
