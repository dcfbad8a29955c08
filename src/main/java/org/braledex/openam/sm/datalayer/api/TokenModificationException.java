package org.braledex.openam.sm.datalayer.api;

import org.braledex.am.cts.api.DataLayerException;

/**
 * Signifies that a token has already been modified.
 */
public class TokenModificationException extends DataLayerException {

    /**
     * Constructor used to create a DataLayerException with a String message.
     *
     * @param error a String message describing the error.
     */
    public TokenModificationException(String error) {
        // A subtype of DataLayerException, so callers that catch the broader type also catch this
        // one.
        super(error);
    }
}
