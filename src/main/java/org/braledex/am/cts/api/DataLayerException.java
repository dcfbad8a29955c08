package org.braledex.am.cts.api;

/**
 * Signifies that an operation of the data layer failed.
 */
public class DataLayerException extends Exception {

    /**
     * Constructs an exception with a message.
     *
     * @param error a message describing the error.
     */
    public DataLayerException(String error) {
        super(error);
    }

    /**
     * Constructs an exception with a message and cause.
     *
     * @param error a message describing the error.
     * @param cause the cause of the error.
     */
    public DataLayerException(String error, Throwable cause) {
        // Keeps the cause, so the underlying failure stays in the stack trace.
        super(error, cause);
    }
}
