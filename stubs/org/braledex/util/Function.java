/*
 * Stand-in for the maker's utility library (no registry serves it): a function that may throw.
 */
package org.braledex.util;

/**
 * A function from {@code V} to {@code R} that may throw {@code E}.
 *
 * @param <V> the argument type.
 * @param <R> the result type.
 * @param <E> the exception type.
 */
@FunctionalInterface
public interface Function<V, R, E extends Exception> {

    R apply(V value) throws E;
}
