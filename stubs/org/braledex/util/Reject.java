/*
 * Stand-in for the maker's utility library (no registry serves it): argument checks.
 */
package org.braledex.util;

/**
 * Refuses arguments that break a precondition.
 */
public final class Reject {

    private Reject() {
    }

    /** Throws a NullPointerException when the object is null. */
    public static void ifNull(Object object) {
        ifNull(object, "Argument must not be null");
    }

    /** Throws a NullPointerException with the message when the object is null. */
    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /** Throws an IllegalArgumentException with the message when the condition holds. */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws an IllegalArgumentException with the message when the condition does not hold. */
    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }
}
