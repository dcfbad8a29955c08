package com.iplanet.sso;

/**
 * Signifies that a single sign-on token is not valid or could not be used.
 */
public class SSOException extends Exception {

    /**
     * Constructs an exception with a message.
     *
     * @param message the message.
     */
    public SSOException(String message) {
        super(message);
    }
}
