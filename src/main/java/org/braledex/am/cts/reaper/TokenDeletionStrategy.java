package org.braledex.am.cts.reaper;

import java.util.Set;

import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.util.promise.Promise;

/**
 * Deletes expired tokens of the token types it supports, for the token reaper.
 */
public interface TokenDeletionStrategy {

    /**
     * The token types this strategy deletes; no two strategies may claim the same type.
     *
     * @return the token types.
     */
    Set<TokenType> getSupportedTokenTypes();

    /**
     * Deletes a token.
     *
     * @param tokenId the id of the token.
     * @param tokenType the type of the token.
     * @param expiryTime the token's expiry time in milliseconds since the epoch.
     * @return a promise of the deleted token, or of the error.
     */
    Promise<PartialToken, CoreTokenException> delete(String tokenId, TokenType tokenType, long expiryTime);
}
