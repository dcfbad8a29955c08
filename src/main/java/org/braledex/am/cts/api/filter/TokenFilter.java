package org.braledex.am.cts.api.filter;

import java.util.Set;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.util.query.QueryFilter;

/**
 * A query of the token store: which tokens, how many at most, and which of their fields to return. Built by
 * {@link TokenFilterBuilder}.
 */
public class TokenFilter {

    private final QueryFilter<CoreTokenField> query;
    private final int sizeLimit;
    private final Set<CoreTokenField> returnFields;

    /**
     * Package-private: filters are made by TokenFilterBuilder.
     */
    TokenFilter(QueryFilter<CoreTokenField> query, int sizeLimit, Set<CoreTokenField> returnFields) {
        this.query = query;
        this.sizeLimit = sizeLimit;
        // A copy, so later changes to the builder's set do not reach this filter. The set is
        // unmodifiable, and a null field throws NullPointerException.
        this.returnFields = Set.copyOf(returnFields);
    }

    /**
     * The filter the tokens must match.
     *
     * @return the query filter.
     */
    public QueryFilter<CoreTokenField> getQuery() {
        return query;
    }

    /**
     * The most tokens to return, 0 for no limit.
     *
     * @return the size limit.
     */
    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * The fields to return of each token.
     *
     * @return the fields.
     */
    public Set<CoreTokenField> getReturnFields() {
        return returnFields;
    }
}
