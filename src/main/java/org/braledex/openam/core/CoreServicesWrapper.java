package org.braledex.openam.core;

import com.sun.identity.authentication.service.AuthD;

import javax.inject.Singleton;

/**
 * Gives the core services to code that is injected.
 */
@Singleton
public class CoreServicesWrapper {

    /**
     * Returns the authentication service.
     *
     * @return the service.
     */
    public AuthD getAuthD() {
        // AuthD is looked up on each call; nothing is cached here.
        return AuthD.getInstance();
    }
}
