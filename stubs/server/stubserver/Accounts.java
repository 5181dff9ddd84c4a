// Replacement for the app's own server (its REST and signalling hosts), not served here:
// the accounts it keeps, in memory, with login tokens and the tokens for leaving a message.
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    static final class Account {
        final String id = random(12);
        final String username;
        final String email;
        final String password;
        String language;
        final List<String> handles = new ArrayList<>();
        String logoUrl;
        String backgroundImageUrl;
        String subscriptionUrl;
        String leaveMessageIntro;
        String recorderLayout;
        boolean sendCodeWithRing = true;
        boolean emailConfirmed;
        boolean isPro;
        final List<JsonObject> messages = new ArrayList<>();

        Account(String username, String email, String password, String language) {
            this.username = username;
            this.email = email;
            this.password = password;
            this.language = language;
        }

        boolean answersTo(String name) {
            return username.equalsIgnoreCase(name) || handles.stream().anyMatch(name::equalsIgnoreCase);
        }
    }

    static final class Conflict extends Exception {
        Conflict(String code) {
            super(code);
        }
    }

    private record Session(Account account, long expiresAt) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> messageTokens = new HashMap<>();

    static String random(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    synchronized Account signup(String username, String email, String password, String language) throws Conflict {
        for (Account a : byId.values()) {
            if (a.answersTo(username)) throw new Conflict("security.signup_conflicting_username");
            if (a.email.equalsIgnoreCase(email)) throw new Conflict("security.signup_conflicting_email");
        }
        Account a = new Account(username, email, password, language);
        byId.put(a.id, a);
        return a;
    }

    synchronized Account byId(String id) {
        return byId.get(id);
    }

    synchronized Account byName(String name) {
        return byId.values().stream().filter(a -> a.answersTo(name)).findFirst().orElse(null);
    }

    /** The login is a handle or an e-mail address. */
    synchronized Account byLogin(String login, String password) {
        return byId.values().stream()
            .filter(a -> (a.answersTo(login) || a.email.equalsIgnoreCase(login)) && a.password.equals(password))
            .findFirst().orElse(null);
    }

    synchronized String issueToken(Account a, long expirationSeconds) {
        String token = random(32);
        sessions.put(token, new Session(a, System.currentTimeMillis() + expirationSeconds * 1000));
        return token;
    }

    synchronized Account byToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expiresAt() < System.currentTimeMillis()) return null;
        return s.account();
    }

    synchronized boolean revoke(String token) {
        return byToken(token) != null && sessions.remove(token) != null;
    }

    synchronized void setLanguage(Account a, String language) {
        a.language = language;
    }

    /** A token that lets a caller leave one message for a callee who could not take the call. */
    synchronized String issueMessageToken(Account callee) {
        String token = random(24);
        messageTokens.put(token, callee);
        return token;
    }

    synchronized boolean leaveMessage(String token, JsonObject message) {
        Account callee = token == null ? null : messageTokens.remove(token);
        if (callee == null) return false;
        callee.messages.add(message);
        return true;
    }
}
