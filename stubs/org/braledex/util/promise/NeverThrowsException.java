/*
 * Stand-in for the maker's utility library (no registry serves it): the exception type of what cannot fail.
 */
package org.braledex.util.promise;

/**
 * An exception that is never thrown, used as the error type of operations that cannot fail.
 */
public final class NeverThrowsException extends RuntimeException {

    private NeverThrowsException() {
    }
}
