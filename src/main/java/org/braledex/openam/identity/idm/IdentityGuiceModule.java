/*
 * Makes the admin-token action injectable: each dependency on PrivilegedAction<SSOToken> receives
 * the instance returned by AdminTokenAction.getInstance().
 */
package org.braledex.openam.identity.idm;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.AdminTokenAction;

import java.security.PrivilegedAction;

/**
 * The bindings of the identity utilities.
 */
public class IdentityGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the generic type argument, which a plain class
        // literal would erase.
        bind(new TypeLiteral<PrivilegedAction<SSOToken>>() { }).toInstance(AdminTokenAction.getInstance());
    }
}
