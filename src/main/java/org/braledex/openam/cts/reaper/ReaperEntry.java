package org.braledex.openam.cts.reaper;

import org.braledex.am.cts.api.tokens.TokenType;

/**
 * A token deletion kept in the {@link TokenExpiryCache}: the token's id, type and expiry time.
 */
class ReaperEntry {

    /**
     * All fields are final and set once, so an entry never changes after it is cached.
     */
    private final String tokenId;
    private final TokenType tokenType;
    private final long expiryTime;

    ReaperEntry(String tokenId, TokenType tokenType, long expiryTime) {
        this.tokenId = tokenId;
        this.tokenType = tokenType;
        this.expiryTime = expiryTime;
    }

    String getTokenId() {
        return tokenId;
    }

    TokenType getTokenType() {
        return tokenType;
    }

    /**
     * When the token expires.
     *
     * @return milliseconds since the epoch.
     */
    long getExpiryTime() {
        // Compared against Time.currentTimeMillis by the cache reaper.
        return expiryTime;
    }
}
