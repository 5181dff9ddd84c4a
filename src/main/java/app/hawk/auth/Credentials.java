/*
 * Value object that HawkSigner.sign reads, made only through Builder because the constructor is
 * private; all three fields are final. build copies whatever was set, so a field that was never
 * set is null.
 */
package app.hawk.auth;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * The key id, shared secret and MAC algorithm that sign a Hawk header. Ordering and equality
 * compare all three.
 */
public final class Credentials implements Comparable<Credentials> {
    public enum Algorithm {
        /**
         * getJavaName gives the JCA name that HawkSigner passes both to Mac.getInstance and to
         * SecretKeySpec.
         */
        SHA256("HmacSHA256");

        private final String javaName;

        Algorithm(final String javaName) {
            this.javaName = javaName;
        }

        public String getJavaName() {
            return javaName;
        }
    }

    private final String id;
    private final String key;
    private final Algorithm algorithm;

    private Credentials(final String id, final String key, final Algorithm algorithm) {
        this.id = id;
        this.key = key;
        this.algorithm = algorithm;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    @Override
    public int compareTo(final Credentials that) {
        // Orders by id, then key, then algorithm in enum declaration order; the first field that
        // differs decides the result.
        return ComparisonChain.start()
                .compare(this.id, that.id)
                .compare(this.key, that.key)
                .compare(this.algorithm, that.algorithm)
                .result();
    }

    @Override
    public boolean equals(final Object that) {
        // Equal exactly when compareTo gives 0, so equals and ordering agree, and hashCode hashes
        // the same three fields.
        return that instanceof Credentials && this.compareTo((Credentials) that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id, this.key, this.algorithm);
    }

    /**
     * Each setter returns this for chaining; setting a field twice keeps the later value, and
     * build can be called again to make further equal instances.
     */
    public static class Builder {
        private String id;
        private String key;
        private Algorithm algorithm;

        public Builder keyId(final String id) {
            this.id = id;
            return this;
        }

        public Builder key(final String key) {
            this.key = key;
            return this;
        }

        public Builder algorithm(final Algorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Credentials build() {
            return new Credentials(id, key, algorithm);
        }
    }
}
