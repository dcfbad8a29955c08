package com.sun.identity.sm;

import java.util.Set;

/**
 * The validator that an attribute marked {@code requiredValue} gets: its values must hold at least one non-blank
 * value.
 */
public class RequiredValueValidator {

    /**
     * Checks the values of an attribute.
     *
     * @param values The values.
     * @return {@code true} if at least one value is neither null nor blank.
     */
    public boolean validate(Set<String> values) {
        // A null or empty set fails, and so does {"", " "}. {" x"} passes.
        return values != null && values.stream().anyMatch(v -> v != null && !v.isBlank());
    }
}
