package com.iplanet.sso;

import java.security.Principal;

/**
 * A single sign-on token: who it was issued to, and its properties.
 */
public interface SSOToken {

    /**
     * Returns a property of the token.
     *
     * @param name the property's name.
     * @return its value, or null.
     * @throws SSOException when the token is not valid.
     */
    String getProperty(String name) throws SSOException;

    /**
     * Returns who the token was issued to.
     *
     * @return the principal.
     * @throws SSOException when the token is not valid.
     */
    Principal getPrincipal() throws SSOException;
}
