package org.braledex.am.cts;

import java.util.Collection;

import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.util.Options;

/**
 * The core token store: asynchronous operations on the stored tokens, whose outcome reaches a result handler.
 */
public interface CTSPersistentStore {

    /**
     * Queries the store for the tokens that match the filter, returning only the filter's return attributes.
     *
     * @param tokenFilter the query, its size limit and the attributes to return.
     * @param options the request options.
     * @param handler receives the matching tokens, or the error.
     * @throws CoreTokenException when the query cannot be submitted.
     */
    void attributeQueryAsync(TokenFilter tokenFilter, Options options,
            ResultHandler<Collection<PartialToken>, CoreTokenException> handler) throws CoreTokenException;

    /**
     * Deletes a token from the store.
     *
     * @param tokenId the id of the token.
     * @param handler receives the id of the deleted token, or the error.
     * @throws CoreTokenException when the deletion cannot be submitted.
     */
    void deleteAsync(String tokenId, ResultHandler<String, CoreTokenException> handler) throws CoreTokenException;
}
