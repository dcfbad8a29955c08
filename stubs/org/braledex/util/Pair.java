/*
 * Stand-in for the maker's utility library (no registry serves it): an immutable pair of values.
 */
package org.braledex.util;

/**
 * Two values held together.
 *
 * @param <F> the type of the first value.
 * @param <S> the type of the second value.
 */
public final class Pair<F, S> {

    private final F first;
    private final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
