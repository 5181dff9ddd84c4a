// Replacement for the app's own server (its REST and signalling hosts), not served here:
// the REST calls the app makes under /api/security, /api/call and /api/default-background.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RestApi implements HttpHandler {

    /** The call codes this server takes; the app fetches it to check what the user types. */
    static final String CODE_REGEX = "^[a-zA-Z0-9]+$";
    private static final String USERS = "/api/security/users/";
    private static final String ACCOUNTS = "/api/security/accounts/";
    private static final Pattern HAWK_ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Accounts accounts;

    RestApi(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            // A body that is no JSON object, or lacks a field the call needs.
            send(ex, 400, error("bad_request"));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("/api/security/login")) login(ex);
        else if (post && path.equals("/api/security/logout")) logout(ex);
        else if (post && path.equals("/api/security/signup")) signup(ex);
        else if (get && path.equals(USERS + "_me_")) me(ex);
        else if (get && path.startsWith(USERS)) found(ex, accounts.byName(path.substring(USERS.length())));
        else if (post && path.startsWith(USERS)) language(ex, path.substring(USERS.length()));
        else if (get && path.startsWith(ACCOUNTS)) found(ex, accounts.byId(path.substring(ACCOUNTS.length())));
        else if (post && path.equals("/api/call/unavailabilityMessenger")) leaveMessage(ex);
        else if (get && path.equals("/api/call/code-regex")) send(ex, 200, codeRegex());
        else if (get && path.equals("/api/default-background")) background(ex);
        else send(ex, 404, error("not_found"));
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        Accounts.Account a = accounts.byLogin(str(body, "login"), str(body, "password"));
        if (a == null) {
            send(ex, 403, error("invalid_credentials"));
            return;
        }
        long expiration = body.has("expiration") ? body.get("expiration").getAsLong() : 365L * 24 * 3600;
        send(ex, 200, session(a, accounts.issueToken(a, expiration)));
    }

    private void logout(HttpExchange ex) throws IOException {
        if (accounts.revoke(bearerToken(ex))) send(ex, 200, new JsonObject());
        else send(ex, 401, error("unauthorized"));
    }

    /** The Hawk header is read, but its MAC is not checked: this replacement holds no key. */
    private void signup(HttpExchange ex) throws IOException {
        String authorization = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        Matcher attributes = HAWK_ATTRIBUTE.matcher(authorization);
        JsonObject hawk = new JsonObject();
        while (attributes.find()) hawk.addProperty(attributes.group(1), attributes.group(2));
        if (!authorization.startsWith("Hawk ") || !hawk.has("id") || !hawk.has("ts") || !hawk.has("mac")) {
            send(ex, 401, error("unauthorized"));
            return;
        }
        JsonObject body = body(ex);
        String username = str(body, "username"), email = str(body, "email"), password = str(body, "password");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            send(ex, 400, error("bad_request"));
            return;
        }
        try {
            Accounts.Account a = accounts.signup(username, email, password, str(body, "language"));
            boolean autologin = body.has("autologin") && body.get("autologin").getAsBoolean();
            send(ex, 200, session(a, autologin ? accounts.issueToken(a, 365L * 24 * 3600) : ""));
        } catch (Accounts.Conflict c) {
            send(ex, 400, error(c.getMessage()));
        }
    }

    private void me(HttpExchange ex) throws IOException {
        Accounts.Account a = accounts.byToken(bearerToken(ex));
        if (a == null) send(ex, 401, error("unauthorized"));
        else send(ex, 200, directUser(a));
    }

    private void found(HttpExchange ex, Accounts.Account a) throws IOException {
        if (a == null) send(ex, 404, error("not_found"));
        else send(ex, 200, directUser(a));
    }

    private void language(HttpExchange ex, String name) throws IOException {
        Accounts.Account caller = accounts.byToken(bearerToken(ex));
        Accounts.Account target = accounts.byName(name);
        if (caller == null) send(ex, 401, error("unauthorized"));
        else if (target == null) send(ex, 404, error("not_found"));
        else if (target != caller) send(ex, 403, error("forbidden"));
        else {
            accounts.setLanguage(target, body(ex).get("language").getAsString());
            send(ex, 200, new JsonObject());
        }
    }

    /** Body: {"token","contact","message","from":{"name","contact"}}; the token comes from busy, unreachable or a hangup. */
    private void leaveMessage(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        JsonObject message = body.deepCopy();
        message.remove("token");
        message.addProperty("time", System.currentTimeMillis());
        if (accounts.leaveMessage(str(body, "token"), message)) send(ex, 200, new JsonObject());
        else send(ex, 404, error("not_found"));
    }

    private JsonObject codeRegex() {
        JsonObject o = new JsonObject();
        o.addProperty("codeRegex", CODE_REGEX);
        return o;
    }

    /** The call screen loads this URL as an image, so it is drawn here as a PNG. */
    private void background(HttpExchange ex) throws IOException {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x1E3C72), 0, 640, new Color(0x2A5298)));
        g.fillRect(0, 0, 360, 640);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** LoginResponse, and SignupResponse which reads the same fields. */
    private static JsonObject session(Accounts.Account a, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("email", a.email);
        o.addProperty("username", a.username);
        o.addProperty("logoUrl", a.logoUrl);
        o.addProperty("sendCodeWithRing", a.sendCodeWithRing);
        o.addProperty("emailConfirmed", a.emailConfirmed);
        JsonArray handles = new JsonArray();
        a.handles.forEach(handles::add);
        o.add("handles", handles);
        o.addProperty("recorderLayout", a.recorderLayout);
        return o;
    }

    /** DirectUser: users/_me_, users/{name} and accounts/{id}. */
    private static JsonObject directUser(Accounts.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("subscriptionUrl", a.subscriptionUrl);
        o.addProperty("logoUrl", a.logoUrl);
        o.addProperty("backgroundImageUrl", a.backgroundImageUrl);
        o.addProperty("sendCodeWithRing", a.sendCodeWithRing);
        o.addProperty("emailConfirmed", a.emailConfirmed);
        o.addProperty("isPro", a.isPro);
        o.addProperty("leaveMessageIntro", a.leaveMessageIntro);
        o.addProperty("recorderLayout", a.recorderLayout);
        return o;
    }

    /** The app reads an error body as {"code": ...}. */
    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static String bearerToken(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
