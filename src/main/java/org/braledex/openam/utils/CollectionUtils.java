package org.braledex.openam.utils;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Whether the collection is null or has no elements.
     *
     * @param collection the collection.
     * @return true when it is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // The null test comes first, so a null collection counts as empty instead of throwing.
        return collection == null || collection.isEmpty();
    }

    /**
     * Whether the collection has at least one element.
     *
     * @param collection the collection.
     * @return true when it is neither null nor empty.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        // Null counts as empty here too, so a null collection gives false.
        return !isEmpty(collection);
    }
}
