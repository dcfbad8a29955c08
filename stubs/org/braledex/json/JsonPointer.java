/*
 * Stand-in for the maker's JSON library (no registry serves it): a path into a JSON value.
 */
package org.braledex.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of keys, written {@code /a/b} (or {@code a} for one key).
 */
public final class JsonPointer {

    private final List<String> tokens = new ArrayList<>();

    public JsonPointer(String pointer) {
        for (String token : pointer.split("/")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
    }

    List<String> tokens() {
        return tokens;
    }
}
