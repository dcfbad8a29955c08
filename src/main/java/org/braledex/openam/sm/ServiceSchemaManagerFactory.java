package org.braledex.openam.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds {@link ServiceSchemaManager}s that read with the admin token.
 */
@Singleton
public class ServiceSchemaManagerFactory {

    private final PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * Constructs the factory.
     *
     * @param adminTokenAction Gives the admin token.
     */
    @Inject
    public ServiceSchemaManagerFactory(PrivilegedAction<SSOToken> adminTokenAction) {
        this.adminTokenAction = adminTokenAction;
    }

    /**
     * Builds the schema manager of a registered service.
     *
     * @param serviceName The service.
     * @return The manager.
     * @throws SMSException If the service is not registered, or its schema cannot be read.
     * @throws SSOException If the admin token is not valid.
     */
    public ServiceSchemaManager build(String serviceName) throws SMSException, SSOException {
        // Each call builds a new manager with a newly fetched admin token; unlike the config
        // factory, building it can fail, so the checked exceptions surface here.
        return new ServiceSchemaManager(serviceName, adminTokenAction.run());
    }
}
