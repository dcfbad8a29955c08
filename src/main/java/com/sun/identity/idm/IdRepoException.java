package com.sun.identity.idm;

/**
 * Signifies that the identity repository could not perform an operation.
 */
public class IdRepoException extends Exception {

    /**
     * Constructs an exception with a message.
     *
     * @param message the message.
     */
    public IdRepoException(String message) {
        // Checked, so callers of identity operations must handle it or declare it.
        super(message);
    }

    /**
     * Constructs an exception with a message and cause.
     *
     * @param message the message.
     * @param cause the cause.
     */
    public IdRepoException(String message, Throwable cause) {
        // Keeps the directory's exception as the cause.
        super(message, cause);
    }
}
