package org.braledex.am.cts;

/**
 * The settings of the core token store that its search for expired tokens reads.
 */
public interface CoreTokenConfig {

    /**
     * How long after its expiry a token is left out of the search for expired tokens.
     *
     * @return the grace period in milliseconds.
     */
    long getReaperSearchExpiryGracePeriodMilliseconds();

    /**
     * Whether tokens may carry a TTL date, in which case the search for expired tokens leaves them out.
     *
     * @return true when TTL support is on.
     */
    boolean isTtlSupportEnabled();

    /**
     * The most tokens that one search for expired tokens returns.
     *
     * @return the size limit.
     */
    int getReaperSearchMaxResults();
}
