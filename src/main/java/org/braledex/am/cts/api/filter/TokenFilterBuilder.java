package org.braledex.am.cts.api.filter;

import java.util.EnumSet;
import java.util.Set;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.util.query.QueryFilter;

/**
 * Builds a {@link TokenFilter}.
 */
public class TokenFilterBuilder {

    /**
     * Null unless set; build passes it on as it is.
     */
    private QueryFilter<CoreTokenField> query;
    /**
     * Stays 0, no limit, unless set.
     */
    private int sizeLimit;
    /**
     * An EnumSet: a field added twice is kept once, and fields iterate in declaration order.
     */
    private final Set<CoreTokenField> returnFields = EnumSet.noneOf(CoreTokenField.class);

    /**
     * Sets the filter the tokens must match.
     *
     * @param query the query filter.
     * @return this builder.
     */
    public TokenFilterBuilder withQuery(QueryFilter<CoreTokenField> query) {
        this.query = query;
        return this;
    }

    /**
     * Sets the most tokens to return.
     *
     * @param sizeLimit the size limit, 0 for none.
     * @return this builder.
     */
    public TokenFilterBuilder withSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    /**
     * Adds a field to return of each token.
     *
     * @param field the field.
     * @return this builder.
     */
    public TokenFilterBuilder returnAttribute(CoreTokenField field) {
        returnFields.add(field);
        return this;
    }

    /**
     * Builds the filter.
     *
     * @return the token filter.
     */
    public TokenFilter build() {
        // Each build copies the fields, so the builder can be reused without changing filters
        // built earlier.
        return new TokenFilter(query, sizeLimit, returnFields);
    }
}
