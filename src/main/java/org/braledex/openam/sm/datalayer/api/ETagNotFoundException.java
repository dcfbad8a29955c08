package org.braledex.openam.sm.datalayer.api;

import org.braledex.am.cts.api.DataLayerException;

/**
 * Signifies that an ETag was not present for a token.
 */
public class ETagNotFoundException extends DataLayerException {

    /**
     * Constructor used to create a DataLayerException with a String message.
     *
     * @param error a String message describing the error.
     */
    public ETagNotFoundException(String error) {
        // Keeps the DataLayerException type, so callers catching that type also catch a missing
        // ETag.
        super(error);
    }

    /**
     * Constructor used to create a DataLayerException with a String message and {@code Exception} cause.
     *
     * @param error a String message describing the error.
     * @param other a secondary exception which caused this {@code DataLayerException}.
     */
    public ETagNotFoundException(String error, Exception other) {
        // Passes the cause on so the underlying error stays in the stack trace.
        super(error, other);
    }
}
