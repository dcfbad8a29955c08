package com.iplanet.sso;

/**
 * Thrown when a single sign-on token is invalid or cannot be used.
 */
public class SSOException extends Exception {

    /**
     * Checked, so every caller of a token method must handle it or declare it.
     */
    public SSOException(String message) {
        super(message);
    }
}
