package org.braledex.am.cts.exceptions;

/**
 * Signifies that an operation of the core token store failed.
 */
public class CoreTokenException extends Exception {

    /**
     * Constructs an exception with a message and cause.
     *
     * @param error a message describing the error.
     * @param cause the cause of the error.
     */
    public CoreTokenException(String error, Throwable cause) {
        // The cause is kept so the underlying failure stays in the stack trace.
        super(error, cause);
    }
}
