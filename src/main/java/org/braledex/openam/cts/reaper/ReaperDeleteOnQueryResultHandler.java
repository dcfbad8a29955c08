/*
 * Receives the results of a search for expired tokens and passes each token's id, type and expiry
 * in milliseconds to the TokenDeleter. A failed search is only logged.
 */
package org.braledex.openam.cts.reaper;

import java.util.Calendar;
import java.util.Collection;

import javax.inject.Inject;

import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes, through the {@link TokenDeleter}, each token that a search for expired tokens returns.
 */
class ReaperDeleteOnQueryResultHandler implements ResultHandler<Collection<PartialToken>, CoreTokenException> {

    private static final Logger debug = LoggerFactory.getLogger(ReaperDeleteOnQueryResultHandler.class);

    private final TokenDeleter tokenDeleter;

    @Inject
    ReaperDeleteOnQueryResultHandler(TokenDeleter tokenDeleter) {
        this.tokenDeleter = tokenDeleter;
    }

    @Override
    public void processResults(Collection<PartialToken> tokens) {
        for (PartialToken token : tokens) {
            // The search must have returned TOKEN_ID, TOKEN_TYPE and EXPIRY_DATE. A token without
            // an expiry date gives null here, and the next line's getTimeInMillis then throws,
            // ending the loop for the remaining tokens.
            Calendar expiry = token.getValue(CoreTokenField.EXPIRY_DATE);
            tokenDeleter.delete(token.getValue(CoreTokenField.TOKEN_ID), token.getValue(CoreTokenField.TOKEN_TYPE),
                    expiry.getTimeInMillis());
        }
    }

    @Override
    public void processError(Exception error) {
        // The error is logged and dropped, so no tokens are deleted for that search.
        debug.error("The search for expired tokens failed", error);
    }
}
