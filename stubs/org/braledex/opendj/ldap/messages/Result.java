/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): the result of an LDAP operation, taken from
 * UnboundID's LDAPException.
 */
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * A failed LDAP operation's result code, diagnostic message, matched DN and cause.
 */
public final class Result {

    private final LDAPException exception;

    public Result(LDAPException exception) {
        this.exception = exception;
    }

    public ResultCode getResultCode() {
        return exception.getResultCode();
    }

    public String getDiagnosticMessage() {
        return exception.getMessage();
    }

    public String getMatchedDn() {
        return exception.getMatchedDN();
    }

    public Throwable getCause() {
        return exception;
    }
}
