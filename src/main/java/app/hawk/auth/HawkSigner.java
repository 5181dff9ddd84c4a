package app.hawk.auth;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hawk 1 MAC: an HMAC with the credentials' key over the normalized request string, Base64.
 */
public final class HawkSigner {
    /** What the MAC authenticates; its name opens the normalized string. */
    public enum HawkMacType {
        HEADER("header");

        private final String value;

        HawkMacType(final String value) {
            this.value = value;
        }
    }

    /** When a payload hash is checked. */
    public enum PayloadValidation {
        NEVER
    }

    private HawkSigner() {
    }

    /**
     * The normalized string is "hawk.1.header", ts, nonce, METHOD, path?query, host, port, hash and
     * ext, each ended by a newline; app and dlg follow only when app is given. A missing port is the
     * scheme's default.
     */
    public static String sign(final Credentials credentials, final HawkMacType type, final long timestamp,
                              final URI uri, final String nonce, final String method, final String hash,
                              final String ext, final String app, final String dlg) {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("hawk.1.").append(type.value).append('\n')
                .append(timestamp).append('\n')
                .append(nonce).append('\n')
                .append(method.toUpperCase()).append('\n')
                .append(uri.getRawPath());
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        sb.append('\n').append(uri.getHost().toLowerCase()).append('\n')
                .append(port).append('\n')
                .append(hash == null ? "" : hash).append('\n')
                .append(ext == null ? "" : ext.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        if (app != null) {
            sb.append(app).append('\n').append(dlg == null ? "" : dlg).append('\n');
        }
        try {
            final String algorithm = credentials.getAlgorithm().getJavaName();
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(credentials.getKey().getBytes(StandardCharsets.UTF_8), algorithm));
            return Base64.encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot sign with " + credentials.getAlgorithm(), e);
        }
    }
}
