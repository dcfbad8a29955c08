package com.sun.identity.authentication.service;

/**
 * Signifies that the authentication service could not perform an operation.
 */
public class AuthException extends Exception {

    /**
     * Constructs an exception with a message and cause.
     *
     * @param message the message.
     * @param cause the cause, or null.
     */
    public AuthException(String message, Throwable cause) {
        // The cause may be null, as when AuthD finds no single identity.
        super(message, cause);
    }
}
