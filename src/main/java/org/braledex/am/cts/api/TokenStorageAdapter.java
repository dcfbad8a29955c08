package org.braledex.am.cts.api;

import java.util.Collection;

import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.query.PartialToken;

/**
 * The storage that data-layer tasks run their operations against.
 */
public interface TokenStorageAdapter {

    /**
     * Finds the tokens that match the filter, with only the filter's return fields.
     *
     * @param filter the query, its size limit and the fields to return.
     * @return the matching tokens, at most the size limit.
     * @throws DataLayerException when the query fails.
     */
    Collection<PartialToken> partialQuery(TokenFilter filter) throws DataLayerException;

    /**
     * Deletes a token.
     *
     * @param tokenId the id of the token.
     * @throws DataLayerException when the token cannot be deleted, or there is no such token.
     */
    void delete(String tokenId) throws DataLayerException;
}
