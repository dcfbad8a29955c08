package org.braledex.openam.sm.datalayer.api;

import java.text.MessageFormat;

import org.braledex.am.cts.api.DataLayerException;
import org.braledex.opendj.ldap.messages.Result;

/**
 * Signifies that an Ldap operation has failed.
 */
public class LdapOperationFailedException extends DataLayerException {

    /**
     * Creates a new instance of LdapOperationFailedException using the supplied result as a cause.
     * @param result the result from which to create the exception.
     */
    public LdapOperationFailedException(Result result) {
        // Puts result code, diagnostic message and matched DN on separate lines, and keeps the
        // result's own cause as the cause.
        super(MessageFormat.format("Operation failed:\nResult Code: {0}\nDiagnostic Message: {1}\nMatched DN: {2}",
                result.getResultCode(), result.getDiagnosticMessage(), result.getMatchedDn()),
                result.getCause());
    }

    /**
     * Constructs a new LdapOperationFailedException from the supplied error description and cause.
     * @param error the description of the error.
     * @param cause the cause of the error.
     */
    public LdapOperationFailedException(String error, Throwable cause) {
        super(error, cause);
    }

    /**
     * Constructs a new LdapOperationFailedException from the supplied error description.
     * @param error the description of the error.
     */
    public LdapOperationFailedException(String error) {
        // The two-argument constructor, with no cause.
        super(error, null);
    }
}
