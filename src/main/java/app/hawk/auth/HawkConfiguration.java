/*
 * Holds Hawk settings for a path prefix and a payload validation mode, which default to no prefix
 * and NEVER. Ordering, equality and hashing all use the same two values, so configurations that
 * compare as zero also hash alike.
 */
package app.hawk.auth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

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
        // A null prefix sorts before any non-null one instead of throwing; payload validation then
        // breaks ties by its own natural order.
        return ComparisonChain.start()
                .compare(this.getPathPrefix(), other.getPathPrefix(), Ordering.natural().nullsFirst())
                .compare(this.getPayloadValidation(), other.getPayloadValidation())
                .result();
    }

    @Override
    public boolean equals(final Object that) {
        // Defined through compareTo, so two configurations are equal exactly when both the prefix
        // and the validation mode match.
        return that instanceof HawkConfiguration
                ? this.compareTo((HawkConfiguration) that) == 0
                : false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getPathPrefix(), this.getPayloadValidation());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pathPrefix", this.getPathPrefix())
                .add("payloadValidation", this.getPayloadValidation())
                .toString();
    }
}
