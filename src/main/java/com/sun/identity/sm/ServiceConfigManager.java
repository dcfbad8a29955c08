package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.unboundid.ldap.sdk.DN;

import java.util.Map;
import java.util.Set;

import org.braledex.openam.services.datastore.DataStoreId;

/**
 * Gives the configurations of one version of a service: the global configuration
 * {@code ou=<group>,ou=GlobalConfig,ou=<version>,ou=<service>,ou=services,<root suffix>} and each realm's
 * {@code ou=<group>,ou=OrganizationConfig,ou=<version>,ou=<service>,ou=services,<realm DN>}, the group being
 * {@code default} unless named.
 */
public class ServiceConfigManager {

    /**
     * Group used whenever a caller passes a null group name; createOrganizationConfig always uses
     * it.
     */
    private static final String DEFAULT_GROUP = "default";

    private final SSOToken token;
    private final String serviceName;
    private final String version;

    /**
     * Constructs the manager of a service's configurations.
     *
     * @param token The token to act with.
     * @param serviceName The service.
     * @param version The service's version.
     */
    public ServiceConfigManager(SSOToken token, String serviceName, String version) {
        this.token = token;
        this.serviceName = serviceName;
        this.version = version;
    }

    /**
     * The global configuration, in the configuration store.
     *
     * @param groupName The configuration group, or {@code null} for the default one.
     * @return The configuration, which may not exist yet.
     * @throws SMSException If the root suffix is not a DN.
     */
    public ServiceConfig getGlobalConfig(String groupName) throws SMSException {
        return getGlobalConfig(groupName, DataStoreId.DEFAULT);
    }

    /**
     * The global configuration.
     *
     * @param groupName The configuration group, or {@code null} for the default one.
     * @param dataStoreId The data store that holds it.
     * @return The configuration, which may not exist yet.
     * @throws SMSException If the root suffix is not a DN.
     */
    public ServiceConfig getGlobalConfig(String groupName, DataStoreId dataStoreId) throws SMSException {
        // Nothing is read here: the ServiceConfig only names the DN, and the entry may not exist
        // yet. The root suffix is fetched again on each call.
        return new ServiceConfig(token, configDn(RootSuffixProvider.getLdapRootSuffix(), "GlobalConfig", groupName),
                dataStoreId);
    }

    /**
     * A realm's configuration.
     *
     * @param realmDn The realm's DN.
     * @param groupName The configuration group, or {@code null} for the default one.
     * @param dataStoreId The data store that holds it.
     * @return The configuration, which may not exist yet.
     * @throws SMSException If the realm DN is not a DN.
     */
    public ServiceConfig getOrganizationConfig(String realmDn, String groupName, DataStoreId dataStoreId)
            throws SMSException {
        return new ServiceConfig(token, configDn(realmDn, "OrganizationConfig", groupName), dataStoreId);
    }

    /**
     * Creates a realm's default configuration.
     *
     * @param realmDn The realm's DN.
     * @param attributes The configuration's attributes.
     * @param dataStoreId The data store to hold it.
     * @return The configuration.
     * @throws SMSException If the configuration cannot be created.
     * @throws SSOException If the token is not valid.
     */
    public ServiceConfig createOrganizationConfig(String realmDn, Map<String, Set<String>> attributes,
            DataStoreId dataStoreId) throws SMSException, SSOException {
        DN dn = configDn(realmDn, "OrganizationConfig", null);
        // The entry is built for the default group, the same group configDn used above for the
        // null name, so the stored entry and the DN agree. The entry is created before the
        // returned ServiceConfig is made.
        ServiceConfig.create(token, dn, dataStoreId, ServiceConfig.entry(DEFAULT_GROUP, attributes));
        return new ServiceConfig(token, dn, dataStoreId);
    }

    /**
     * Builds the DN from the base upwards. Example: base "o=root", service "myService", version
     * "1.0", kind "GlobalConfig", group null gives
     * ou=default,ou=GlobalConfig,ou=1.0,ou=myService,ou=services,o=root.
     */
    private DN configDn(String baseDn, String kind, String groupName) throws SMSException {
        DN services = ServiceConfig.child(ServiceConfig.dn(baseDn), "services");
        DN service = ServiceConfig.child(ServiceConfig.child(services, serviceName), version);
        return ServiceConfig.child(ServiceConfig.child(service, kind), groupName == null ? DEFAULT_GROUP : groupName);
    }
}
