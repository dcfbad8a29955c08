/*
 * Adapts the token store's callback-style asynchronous delete to a Promise. A CompletableFuture is
 * completed from the handler's success or error callback, and the promise wraps it. Because it
 * claims every token type, it can delete any token handed to it.
 */
package org.braledex.openam.cts.reaper;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.am.cts.reaper.TokenDeletionStrategy;
import org.braledex.util.promise.Promise;

/**
 * Deletes a token from the token store; the {@link TokenDeleter} uses it for the token types that no bound
 * strategy claims.
 */
@Singleton
class DefaultDeletionStrategy implements TokenDeletionStrategy {

    private final CTSPersistentStore store;

    @Inject
    DefaultDeletionStrategy(CTSPersistentStore store) {
        this.store = store;
    }

    @Override
    public Set<TokenType> getSupportedTokenTypes() {
        // A fresh EnumSet is returned on each call, so callers may change it without affecting
        // this strategy.
        return EnumSet.allOf(TokenType.class);
    }

    /**
     * The promise gives the deleted token's id, type and expiry date.
     */
    @Override
    public Promise<PartialToken, CoreTokenException> delete(String tokenId, TokenType tokenType, long expiryTime) {
        CompletableFuture<PartialToken> deleted = new CompletableFuture<>();
        try {
            store.deleteAsync(tokenId, new ResultHandler<String, CoreTokenException>() {
                @Override
                public void processResults(String id) {
                    Calendar expiry = Calendar.getInstance();
                    // The expiry is rebuilt from the caller's milliseconds rather than read from
                    // storage, since the store's delete reports only the id.
                    expiry.setTimeInMillis(expiryTime);
                    deleted.complete(new PartialToken(Map.of(CoreTokenField.TOKEN_ID, id,
                            CoreTokenField.TOKEN_TYPE, tokenType, CoreTokenField.EXPIRY_DATE, expiry)));
                }

                @Override
                public void processError(Exception error) {
                    // Errors that the handler reports later become an exceptionally completed
                    // future, wrapped as CoreTokenException.
                    deleted.completeExceptionally(new CoreTokenException("Failed to delete token " + tokenId, error));
                }
            });
        } catch (CoreTokenException e) {
            // A submission failure is thrown synchronously by deleteAsync and turned into an
            // already failed promise, so callers see failures only through the promise.
            return Promise.failed(e);
        }
        return Promise.of(deleted);
    }
}
