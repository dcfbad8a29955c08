package org.braledex.am.cts.api.query;

import java.util.Map;

import org.braledex.am.cts.api.tokens.CoreTokenField;

/**
 * Some of the fields of a stored token, as a query that returns only those fields gives them.
 */
public class PartialToken {

    private final Map<CoreTokenField, Object> fields;

    /**
     * Constructs a partial token.
     *
     * @param fields the token's fields and their values.
     */
    public PartialToken(Map<CoreTokenField, Object> fields) {
        // Map.copyOf throws NullPointerException on a null key or value and gives an unmodifiable
        // map, so null from getValue only ever means the field is absent.
        this.fields = Map.copyOf(fields);
    }

    /**
     * Returns the value of a field: a {@code String} id, a {@code TokenType}, a {@code Calendar} date.
     *
     * @param field the field.
     * @param <T> the type of the value.
     * @return the value, or null when the token has none.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(CoreTokenField field) {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) fields.get(field);
    }
}
