package org.braledex.openam.sm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.PrivilegedAction;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates {@link ServiceConfigManager}s that act with the admin token.
 */
@Singleton
public class ServiceConfigManagerFactory {

    private final PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * Constructs the factory.
     *
     * @param adminTokenAction Gives the admin token.
     */
    @Inject
    public ServiceConfigManagerFactory(PrivilegedAction<SSOToken> adminTokenAction) {
        this.adminTokenAction = adminTokenAction;
    }

    /**
     * Creates the configuration manager of a version of a service.
     *
     * @param serviceName The service.
     * @param version The service's version.
     * @return The manager.
     */
    public ServiceConfigManager create(String serviceName, String version) {
        // The token is fetched on every call, so each manager holds the token current when it was
        // created.
        return new ServiceConfigManager(adminTokenAction.run(), serviceName, version);
    }
}
