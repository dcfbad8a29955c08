/*
 * Stand-in for the maker's utility library (no registry serves it): a query filter over fields of type F.
 */
package org.braledex.util.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A filter tree: a comparison of a field with a value, or an AND of sub-filters. Readers walk it through
 * {@link #getOperator()}, {@link #getField()}, {@link #getValue()} and {@link #getSubFilters()}.
 *
 * @param <F> the field type.
 */
public final class QueryFilter<F> {

    /** The kinds of filter. */
    public enum Operator { AND, EQUAL_TO, LESS_THAN_OR_EQUAL_TO }

    private final Operator operator;
    private final F field;
    private final Object value;
    private final List<QueryFilter<F>> subFilters;

    private QueryFilter(Operator operator, F field, Object value, List<QueryFilter<F>> subFilters) {
        this.operator = operator;
        this.field = field;
        this.value = value;
        this.subFilters = subFilters;
    }

    /** Matches where the field equals the value; a null value matches where the field is absent. */
    public static <F> QueryFilter<F> equalTo(F field, Object value) {
        return new QueryFilter<>(Operator.EQUAL_TO, field, value, Collections.emptyList());
    }

    public static <F> QueryFilter<F> lessThanOrEqualTo(F field, Object value) {
        return new QueryFilter<>(Operator.LESS_THAN_OR_EQUAL_TO, field, value, Collections.emptyList());
    }

    @SafeVarargs
    public static <F> QueryFilter<F> and(QueryFilter<F>... subFilters) {
        return new QueryFilter<>(Operator.AND, null, null, Arrays.asList(subFilters));
    }

    public Operator getOperator() {
        return operator;
    }

    public F getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public List<QueryFilter<F>> getSubFilters() {
        return subFilters;
    }
}
