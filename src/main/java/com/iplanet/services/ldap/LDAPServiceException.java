package com.iplanet.services.ldap;

/**
 * Thrown when the directory server that the settings name cannot be used.
 */
public class LDAPServiceException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public LDAPServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
