package com.sun.identity.sm;

import java.util.function.Function;

/**
 * Identifies a configuration entry.
 */
public interface SmsEntryUid {

    /**
     * The entry's DN.
     *
     * @return the DN.
     */
    String getUid();

    /**
     * Applies the function when this uid is of the given class.
     *
     * @param type the class.
     * @param function the function.
     * @param <T> the class's type.
     * @param <R> the result's type.
     * @return the function's result, or null when this uid is of another class.
     */
    default <T extends SmsEntryUid, R> R map(Class<T> type, Function<? super T, ? extends R> function) {
        // A null result cannot tell a function that returned null from a uid of another class. Use
        // mapOrElse when that matters.
        return mapOrElse(type, function, null);
    }

    /**
     * Applies the function when this uid is of the given class.
     *
     * @param type the class.
     * @param function the function.
     * @param otherwise the result when this uid is of another class.
     * @param <T> the class's type.
     * @param <R> the result's type.
     * @return the function's result, or {@code otherwise}.
     */
    default <T extends SmsEntryUid, R> R mapOrElse(Class<T> type, Function<? super T, ? extends R> function,
            R otherwise) {
        // Instances of subclasses of the type match too.
        return type.isInstance(this) ? function.apply(type.cast(this)) : otherwise;
    }
}
