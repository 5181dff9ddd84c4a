package app.hawk.auth;

import e5.c_2;
import f5.f_2;
import f5.s_2;

/**
 * Defaults to no path prefix and PayloadValidation.NEVER; equals, hashCode, toString and compareTo
 * all use just these two fields.
 */
public class HawkConfiguration implements Comparable<HawkConfiguration> {
    private String pathPrefix = null;
    private HawkSigner.PayloadValidation payloadValidation = HawkSigner.PayloadValidation.NEVER;

    public String getPathPrefix() {
        return pathPrefix;
    }

    public HawkSigner.PayloadValidation getPayloadValidation() {
        return payloadValidation;
    }

    @Override
    public int compareTo(final HawkConfiguration other) {
        // pathPrefix may be null and is passed with its own ordering argument; payloadValidation
        // is compared directly.
        return f_2.g()
                .e(this.getPathPrefix(), other.getPathPrefix(), s_2.b().c())
                .d(this.getPayloadValidation(), other.getPayloadValidation())
                .f();
    }

    @Override
    public boolean equals(final Object that) {
        return that instanceof HawkConfiguration
                ? this.compareTo((HawkConfiguration) that) == 0
                : false;
    }

    @Override
    public int hashCode() {
        return c_2.b(this.getPathPrefix(), this.getPayloadValidation());
    }

    @Override
    public String toString() {
        return c_2.toStringHelper(this)
                .add("pathPrefix", this.getPathPrefix())
                .add("payloadValidation", this.getPayloadValidation())
                .toString();
    }
}
