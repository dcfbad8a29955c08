package com.iplanet.sso;

import java.security.Principal;

/**
 * A single sign-on token: who it was issued to and the properties of its session.
 */
public interface SSOToken {

    /**
     * Returns a property of the token's session.
     *
     * @param name the property's name.
     * @return the value, or null when it is not set.
     * @throws SSOException when the token is no longer valid.
     */
    String getProperty(String name) throws SSOException;

    /**
     * Returns the principal the token was issued to.
     *
     * @return the principal.
     * @throws SSOException when the token is no longer valid.
     */
    Principal getPrincipal() throws SSOException;
}
