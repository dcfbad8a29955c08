package org.braledex.openam.sm.file;

import java.util.List;
import java.util.Optional;

/**
 * Head and tail helpers for lists that may be empty.
 */
public final class OptionalLists {

    private OptionalLists() {
    }

    /**
     * All elements but the last.
     *
     * @param list the list.
     * @param <T> the element type.
     * @return the leading elements, empty when the list is.
     */
    public static <T> Optional<List<T>> init(List<T> list) {
        // subList is a view backed by the list, so later changes to the list show in it. A
        // one-element list gives an empty list, not an empty Optional.
        return list.isEmpty() ? Optional.empty() : Optional.of(list.subList(0, list.size() - 1));
    }

    /**
     * The last element.
     *
     * @param list the list.
     * @param <T> the element type.
     * @return the last element, empty when the list is.
     */
    public static <T> Optional<T> last(List<T> list) {
        // Only an empty list gives an empty Optional; a null element would make Optional.of throw.
        return list.isEmpty() ? Optional.empty() : Optional.of(list.get(list.size() - 1));
    }
}
