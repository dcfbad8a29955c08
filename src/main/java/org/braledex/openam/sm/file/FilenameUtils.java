package org.braledex.openam.sm.file;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Contains utility methods for sanitising file names.
 */
public final class FilenameUtils {

    /**
     * Only these ASCII characters are replaced; backslash and control characters other than NUL
     * pass through unchanged.
     */
    private static final Set<Character> DISALLOWED_CHARS = Sets.newHashSet('\0', '/', '?', '%', '*', ':', '|', '"',
            '<', '>');

    private FilenameUtils() {    }

    /**
     * Replaces any illegal characters in the supplied filename with a _.
     *
     * @param filename The filename to sanitise.
     *
     * @return The sanitised filename.
     */
    public static String sanitise(String filename) {
        // Replacement is one character for one, so the result always has the input's length.
        char[] sanitised = new char[filename.length()];
        char[] orig = filename.toCharArray();

        for (int i = 0; i < orig.length; i++) {
            char c = orig[i];
            if (DISALLOWED_CHARS.contains(c)) {
                sanitised[i] = '_';
            } else {
                sanitised[i] = c;
            }
        }

        return new String(sanitised);

    }
}
