/*
 * Builds Hawk HTTP Authorization header values for one set of credentials. The builder creates an
 * instance, and the constructor substitutes a default HawkConfiguration when none is given and
 * rejects null credentials. createAuthorization then stamps each request with a clock-adjusted
 * timestamp and a fresh nonce before HawkSigner computes the mac. setTimeOffset shifts that clock
 * for all later headers; the offset is mutable state that equality ignores, since equality
 * compares configuration and then credentials.
 */
package app.hawk.auth;

import app.random.RandomStrings;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.net.URI;

public final class HawkAuthorization implements Comparable<HawkAuthorization> {
    private final HawkConfiguration configuration;
    private final Credentials credentials;
    /**
     * Milliseconds added to the local clock when timestamping; zero until setTimeOffset is called.
     */
    private long timeOffset = 0L;

    private void validate() {
        Preconditions.checkNotNull(configuration,
                "The client configuration is required");
        Preconditions.checkNotNull(credentials,
                "The credentials are required");
    }

    private HawkAuthorization(final HawkConfiguration configuration,
                                    final Credentials credentials) {
        if (configuration == null) {
            this.configuration = new HawkConfiguration();
        } else {
            this.configuration = configuration;
        }
        this.credentials = credentials;
        // Runs after the null-configuration substitution, so here only a null credentials value
        // makes checkNotNull throw NullPointerException.
        validate();
    }

    @Override
    public int compareTo(final HawkAuthorization that) {
        // Configuration is compared first and credentials only break ties; ComparisonChain
        // requires both to be Comparable.
        return ComparisonChain.start()
                .compare(this.configuration, that.configuration)
                .compare(this.credentials, that.credentials)
                .result();
    }

    /**
     * Calculate the value of the Hawk Authorization header
     *
     * @return The HAWK authz HTTP header
     */
    public String createAuthorization(final URI uri,
                                      final String method,
                                      final String payloadHash,
                                      final String ext,
                                      final String applicationScope,
                                      final String delegatedScope)
    {
        final Credentials credentials = this.credentials;
        // Seconds since the epoch after applying the offset, truncated by integer division; e.g.
        // local 10_999 ms plus offset 5_000 gives 15.
        final long timestamp = (System.currentTimeMillis() + this.timeOffset)
                / 1000;
        // A fresh nonce from RandomStrings.randomString(6) on each call; the same value is both
        // signed and written into the header.
        final String nonce = RandomStrings.randomString(6);
        final String mac = HawkSigner.sign(credentials, HawkSigner.HawkMacType.HEADER,
                timestamp, uri, nonce, method, payloadHash, ext,
                applicationScope, delegatedScope);

        final StringBuilder sb = new StringBuilder(1024);
        // Each later field starts with a quote-comma that closes the previous quoted value, so
        // optional fields slot in cleanly; the result looks like Hawk id="a", ts="15", nonce="n",
        // mac="m".
        sb.append("Hawk ").append("id=\"").append(credentials.getId())
                .append("\", ").append("ts=\"").append(timestamp).append("\", ")
                .append("nonce=\"").append(nonce);
        // hash is included for any non-null value, even an empty one, whereas ext below must also
        // be non-empty.
        if (payloadHash != null) {
            sb.append("\", hash=\"").append(payloadHash);
        }
        if (ext != null && !"".equals(ext)) {
            sb.append("\", ext=\"").append(ext);
        }
        sb.append("\", mac=\"").append(mac).append('\"');
        return sb.toString();
    }

    /**
     * Aligns the clock used for timestamps with the given
     * current time in milliseconds.
     *
     * @param timeOffset the current time in milliseconds to align to
     */
    public void setTimeOffset(final long timeOffset) {
        // Stores the gap between the supplied time and the local clock, not the supplied time
        // itself; e.g. supplying 15_000 while the local clock reads 10_000 stores 5_000, so later
        // timestamps run five seconds ahead.
        this.timeOffset = timeOffset - System.currentTimeMillis();
    }

    @Override
    public boolean equals(final Object that) {
        // Equality follows compareTo, so it agrees with hashCode over the same two fields and
        // ignores timeOffset.
        return that instanceof HawkAuthorization
                ? this.compareTo((HawkAuthorization) that) == 0
                : false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.configuration, this.credentials);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("configuration", this.configuration)
                .add("credentials", this.credentials)
                .toString();
    }

    /**
     * Only credentials can be set here, so build() always passes a null configuration and the
     * constructor's default is used.
     */
    public static class Builder {
        private Credentials credentials;
        private HawkConfiguration configuration;

        public Builder setCredentials(final Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public HawkAuthorization build() {
            return new HawkAuthorization(configuration, credentials);
        }
    }
}
