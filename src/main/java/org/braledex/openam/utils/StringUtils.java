package org.braledex.openam.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whether the string has at least one character.
     *
     * @param value the string, which may be null.
     * @return true when it is neither null nor empty.
     */
    public static boolean isNotEmpty(String value) {
        // Only null and the zero-length string count as empty; a string of spaces does not.
        return value != null && !value.isEmpty();
    }
}
