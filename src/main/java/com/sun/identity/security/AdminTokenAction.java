package com.sun.identity.security;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.RootSuffixProvider;

import java.security.PrivilegedAction;

/**
 * Gives the token of the server's administrator. Signing in is not part of this project: the token is a plain one
 * issued to the administrator's universal id, with no properties.
 */
public final class AdminTokenAction implements PrivilegedAction<SSOToken> {

    private static final AdminTokenAction INSTANCE = new AdminTokenAction();

    private AdminTokenAction() {
    }

    /**
     * Returns the action.
     *
     * @return the one instance.
     */
    public static AdminTokenAction getInstance() {
        return INSTANCE;
    }

    @Override
    public SSOToken run() {
        // Built on every run from the current root suffix, so a changed suffix shows in the next
        // token. With the default suffix this gives "id=amAdmin,ou=user,dc=example,dc=com".
        String principal = "id=amAdmin,ou=user," + RootSuffixProvider.getLdapRootSuffix();
        return new SSOToken() {
            @Override
            public String getProperty(String name) {
                // The token has no properties, so every name gives null.
                return null;
            }

            @Override
            public java.security.Principal getPrincipal() {
                return () -> principal;
            }
        };
    }
}
