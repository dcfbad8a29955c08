/*
 * Routes each token deletion to a strategy chosen by token type, falling back to a default
 * strategy for types that no strategy claims. The constructor builds the type-to-strategy map once
 * from every injected strategy's supported types and fails if two strategies claim the same type.
 * The delete method calls the chosen strategy and attaches a success and a failure callback. These
 * callbacks only log the outcome, then pass the token through or rethrow the exception, so the
 * caller's promise completes the same way the strategy's promise does.
 */
package org.braledex.openam.cts.reaper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.am.cts.reaper.TokenDeletionStrategy;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a token type to a deletion strategy, and executes the delete operation
 */
@Singleton
class TokenDeleter {

    private final Logger debug;
    private final DefaultDeletionStrategy defaultDeletionStrategy;
    /**
     * Filled only in the constructor and only read afterwards, by the strategy lookup.
     */
    private final Map<TokenType, TokenDeletionStrategy> tokenDeletionStrategies = new HashMap<>();


    @Inject
    TokenDeleter(DefaultDeletionStrategy defaultDeletionStrategy, Set<TokenDeletionStrategy> deletionStrategies) {
        this(LoggerFactory.getLogger(TokenDeleter.class), defaultDeletionStrategy, deletionStrategies);
    }

    @VisibleForTesting
    TokenDeleter(Logger debug,
                 DefaultDeletionStrategy defaultDeletionStrategy,
                 Set<TokenDeletionStrategy> deletionStrategies) {
        this.debug = debug;
        this.defaultDeletionStrategy = defaultDeletionStrategy;

        for (TokenDeletionStrategy tokenDeletionStrategy : deletionStrategies) {
            for (TokenType tokenType : tokenDeletionStrategy.getSupportedTokenTypes()) {
                // Example: if one strategy supports X and another supports X and Y, construction
                // fails when X is reached a second time. Which class is named first depends on the
                // set's iteration order.
                if (tokenDeletionStrategies.containsKey(tokenType)) {
                    throw new IllegalStateException(
                            "Multiple bindings for " + tokenType + " token type - "
                                    + tokenDeletionStrategies.get(tokenType).getClass() + " and "
                                    + tokenDeletionStrategy.getClass() + " both match"
                    );
                }
                tokenDeletionStrategies.put(tokenType, tokenDeletionStrategy);
            }
        }
    }

    /**
     * The token id, type and expiry time are passed to the strategy unchanged; the type also
     * selects which strategy is used.
     */
    Promise<PartialToken, CoreTokenException> delete(final String tokenId, final TokenType tokenType, long expiryTime) {
        TokenDeletionStrategy deletionStrategy = selectStrategyForTokenDeletion(tokenType);
        return deletionStrategy.delete(tokenId, tokenType, expiryTime)
                .then(new Function<PartialToken, PartialToken, CoreTokenException>() {
                    @Override
                    public PartialToken apply(PartialToken token) throws CoreTokenException {
                        debug.debug("Deleted {} token with id {}", tokenType, tokenId);
                        return token;
                    }
                }, new Function<CoreTokenException, PartialToken, CoreTokenException>() {
                    @Override
                    public PartialToken apply(CoreTokenException e) throws CoreTokenException {
                        debug.debug("Failed to delete {} token with id {}", tokenType, tokenId, e);
                        // Rethrowing keeps the returned promise failed; returning a value here
                        // would turn a failed delete into a success.
                        throw e;
                    }
                });
    }

    /**
     * If no strategies are injected, the map is empty and every type goes to the default strategy.
     */
    private TokenDeletionStrategy selectStrategyForTokenDeletion(TokenType tokenType) {
        if (tokenDeletionStrategies.containsKey(tokenType)) {
            return tokenDeletionStrategies.get(tokenType);
        } else {
            return defaultDeletionStrategy;
        }
    }

}
