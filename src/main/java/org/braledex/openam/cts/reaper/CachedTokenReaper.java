/*
 * Holds scheduled deletions in the expiry cache and, on each run, takes the entries that are due
 * by the current time and hands each to the TokenDeleter. Scheduling and unscheduling only change
 * the cache; nothing is deleted until run is called.
 */
package org.braledex.openam.cts.reaper;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.openam.utils.Time;

/**
 * Keeps scheduled token deletions in the {@link TokenExpiryCache}; each run deletes those whose expiry has passed.
 */
@Singleton
class CachedTokenReaper implements Runnable {

    private final TokenExpiryCache tokenExpiryCache;
    private final TokenDeleter tokenDeleter;

    @Inject
    CachedTokenReaper(TokenExpiryCache tokenExpiryCache, TokenDeleter tokenDeleter) {
        this.tokenExpiryCache = tokenExpiryCache;
        this.tokenDeleter = tokenDeleter;
    }

    void scheduleTokenDeletion(String tokenId, TokenType tokenType, long expiryTime) {
        // expiryTime is in milliseconds since the epoch, the same unit as the current time each
        // run compares against.
        tokenExpiryCache.add(new ReaperEntry(tokenId, tokenType, expiryTime));
    }

    void unscheduleTokenDeletion(String tokenId) {
        tokenExpiryCache.remove(tokenId);
    }

    @Override
    public void run() {
        for (ReaperEntry entry : tokenExpiryCache.takeExpiredTokensSince(Time.currentTimeMillis())) {
            // The expiry time is passed on so the deleter can report it with the deleted token.
            tokenDeleter.delete(entry.getTokenId(), entry.getTokenType(), entry.getExpiryTime());
        }
    }
}
