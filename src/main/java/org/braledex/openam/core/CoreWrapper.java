package org.braledex.openam.core;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedAction;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;

/**
 * Gives the core services: the admin token, the service and schema managers and the installation directory. On
 * construction it registers the services that ship with this code and that the configuration store lacks: the
 * identity repository service, whose Organization schema holds the id-repo types, and the authentication service.
 */
@Singleton
public class CoreWrapper {

    /** The setting naming the installation directory. */
    public static final String INSTALLATION_DIRECTORY = "com.iplanet.am.installdir";

    /**
     * Each name is also the resource name: service + ".xml" is loaded beside this class.
     */
    private static final List<String> SHIPPED_SERVICES = List.of("sunIdentityRepositoryService",
            "iPlanetAMAuthService");

    private final PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * Constructs the wrapper and registers the shipped services that are missing.
     *
     * @param adminTokenAction Gives the admin token.
     * @throws SMSException If a shipped service cannot be registered.
     * @throws SSOException If the admin token is not valid.
     */
    @Inject
    public CoreWrapper(PrivilegedAction<SSOToken> adminTokenAction) throws SMSException, SSOException {
        // Must be set before getAdminToken, which runs this action.
        this.adminTokenAction = adminTokenAction;
        SSOToken token = getAdminToken();
        for (String service : SHIPPED_SERVICES) {
            try {
                // Built only as a probe: ServiceNotFoundException means the service is missing,
                // and any other SMSException leaves the constructor.
                getServiceSchemaManager(service, token);
            } catch (ServiceNotFoundException e) {
                // A missing resource gives a null stream; try-with-resources skips closing a null
                // resource.
                try (InputStream xml = CoreWrapper.class.getResourceAsStream(service + ".xml")) {
                    getServiceManager(token).registerServices(xml);
                } catch (IOException io) {
                    // Reading or closing the XML is wrapped so the constructor throws only
                    // SMSException and SSOException.
                    throw new SMSException("Cannot read the schema of " + service, io, "sms-invalid-xml-document");
                }
            }
        }
    }

    /**
     * The admin token.
     *
     * @return The token.
     */
    public SSOToken getAdminToken() {
        // The action runs on every call; the token is never cached.
        return adminTokenAction.run();
    }

    /**
     * A service manager.
     *
     * @param token The token it acts with.
     * @return The manager.
     */
    public ServiceManager getServiceManager(SSOToken token) {
        // A new manager on every call, bound to the given token.
        return new ServiceManager(token);
    }

    /**
     * The schema manager of a registered service.
     *
     * @param serviceName The service.
     * @param token The token it reads with.
     * @return The manager.
     * @throws SMSException If the service is not registered, or its schema cannot be read.
     * @throws SSOException If the token is not valid.
     */
    public ServiceSchemaManager getServiceSchemaManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        return new ServiceSchemaManager(serviceName, token);
    }

    /**
     * The installation directory that the setting names, by default the home directory.
     *
     * @return The directory.
     */
    public Path getInstallationDirectory() {
        // The setting wins; the home directory is used only when it is unset.
        return Paths.get(SystemProperties.get(INSTALLATION_DIRECTORY,
                AMHomeDirectoryService.getHomeDirectory().getPath().toString()));
    }
}
