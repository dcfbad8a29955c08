package org.braledex.openam.sm;

import com.iplanet.services.naming.ServiceListeners;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.xml.XMLUtils;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSSchema;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchemaManager;
import com.sun.identity.sm.SmsWrapperObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.Identity;
import org.braledex.am.config.Listener;
import org.braledex.am.config.ServiceComponentConfig;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.IdRepoConfig;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.sm.annotations.AnnotatedService;
import org.braledex.openam.sm.annotations.AnnotatedServiceFactory;
import org.braledex.openam.sm.annotations.ConfigBuilder;
import org.braledex.openam.sm.annotations.InstanceBuilder;
import org.braledex.openam.sm.annotations.SchemaBuilder;
import org.braledex.openam.sm.annotations.ServiceConfigSupplier;
import org.braledex.util.Pair;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of an annotated service registry that talks to SMS to install, activate and manage services registered
 * with it. Also creates service listeners for the registered services.
 */
@Singleton
public class SmsAnnotatedServiceRegistry implements AnnotatedServiceRegistry {

    /**
     * Name of the sub-schema that every collection instance is created under, for both realm and
     * global collections.
     */
    public static final String INSTANCE_SUB_SCHEMA_NAME = "instance";
    private final Logger logger = LoggerFactory.getLogger(SmsAnnotatedServiceRegistry.class);
    private final CoreWrapper coreWrapper;
    private final SchemaBuilder schemaBuilder;
    private final ConfigBuilder configBuilder;
    private final InstanceBuilder instanceBuilder;
    private final AnnotatedServiceFactory serviceFactory;
    private final ServiceConfigManagerFactory configManagerFactory;
    private final ServiceSchemaManagerFactory schemaManagerFactory;
    private final ServiceListeners serviceListeners;
    private final DataStoreLookup dataStoreLookup;
    /**
     * Maps each registered or started type to its descriptor. This is a plain HashMap with no
     * synchronisation, so it relies on registration not running at the same time as reads.
     */
    private final Map<Class<?>, AnnotatedService<?>> services = new HashMap<>();
    /**
     * While this is false, registration also installs into SMS and installService is allowed. Once
     * it is true, only the in-memory registration happens.
     */
    private boolean pluginsAreInstalled = false;

    /**
     * Construct the annotated service registry.
     *
     * @param coreWrapper For creating entities with SMS.
     * @param schemaBuilder Builds a service schema representation from an annotated class.
     * @param configBuilder Builds a service configuration from an annotated object instance.
     * @param instanceBuilder Builds a service instance from a service schema and service config.
     * @param serviceFactory Converts an annotated service interface into an internal representation.
     * @param configManagerFactory Creates {@link com.sun.identity.sm.ServiceConfigManager} instances.
     * @param schemaManagerFactory Creates {@link com.sun.identity.sm.ServiceSchemaManager} instances.
     * @param serviceListeners Our listener collection.
     * @param dataStoreLookup Determines which data stores are to be read from or written to.
     */
    @Inject
    public SmsAnnotatedServiceRegistry(CoreWrapper coreWrapper, SchemaBuilder schemaBuilder,
            ConfigBuilder configBuilder, InstanceBuilder instanceBuilder, AnnotatedServiceFactory serviceFactory,
            ServiceConfigManagerFactory configManagerFactory, ServiceSchemaManagerFactory schemaManagerFactory,
            ServiceListeners serviceListeners,
            DataStoreLookup dataStoreLookup) {
        this.coreWrapper = coreWrapper;
        this.schemaBuilder = schemaBuilder;
        this.configBuilder = configBuilder;
        this.instanceBuilder = instanceBuilder;
        this.serviceFactory = serviceFactory;
        this.configManagerFactory = configManagerFactory;
        this.schemaManagerFactory = schemaManagerFactory;
        this.serviceListeners = serviceListeners;
        this.dataStoreLookup = dataStoreLookup;
    }

    /**
     * Register and install an annotated service.
     *
     * @param annotatedServiceInterface The interface to register onto the service management system.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was an SMS exception calling SMS.
     */
    @Override
    public void registerService(Class<?> annotatedServiceInterface) throws SSOException, SMSException {
        registerService(annotatedServiceInterface, serviceFactory.create(annotatedServiceInterface));
    }

    /**
     * Register and install an annotated service using the provided service annotation.
     *
     * @param serviceInterface The interface to register onto the service management system.
     * @param serviceAnnotation The {@link Config} service annotation to use.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was an SMS exception calling SMS.
     */
    @Override
    public void registerService(Class<?> serviceInterface, Config serviceAnnotation) throws SMSException, SSOException {
        registerService(serviceInterface, serviceFactory.create(serviceInterface, serviceAnnotation));
    }

    private void registerService(Class<?> type, AnnotatedService<?> annotationAdapter) throws SSOException,
            SMSException {
        // The type is put into the map before any SMS call. If the SMS call throws, the type stays
        // registered even though the service was not created.
        services.put(type, annotationAdapter);
        // Once plugins are installed, this method no longer touches the persisted store and only
        // records the type and loads the in-memory schema. Registration is skipped when a service
        // with this name already exists, so calling it twice does not fail.
        if (!pluginsAreInstalled) {
            // Install the service if plugins aren't installed, otherwise we will wait for installation.
            ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
            if (!sm.getServiceNames().contains(annotationAdapter.getName())) {
                Document serviceXml = schemaBuilder.buildSchema(annotationAdapter);
                sm.registerService(serviceXml);
            }
        }
        // This runs whether or not the SMS install happened. It only has an effect when file-based
        // config is enabled.
        addServiceSchemaXmlToMemory(annotationAdapter);
    }

    /**
     * Activate a previously installed service.
     *
     * @param annotatedServiceInterface The interface of the service to start up.
     * @param serviceAnnotation The {@link Config} service annotation to use.
     * @throws SMSException If there was an SMS error starting the service.
     */
    @Override
    public void startService(Class<?> annotatedServiceInterface, Config serviceAnnotation) throws SMSException {
        startService(annotatedServiceInterface, Optional.of(serviceAnnotation));
    }

    /**
     * Activate a previously installed service. This will load the service schema into SMS  memory, enabling the
     * service to be created, read, updated, etc.
     *
     * @param annotatedServiceInterface The interface of the service to start up.
     * @throws SMSException If there was an SMS error starting the service.
     */
    @Override
    public void startService(Class<?> annotatedServiceInterface) throws SMSException {
        startService(annotatedServiceInterface, Optional.empty());
    }

    private void startService(Class<?> annotatedServiceInterface, Optional<Config> serviceAnnotation)
            throws SMSException {
        // Id-repo types are spliced into the shared identity repository schema and never enter the
        // services map. getAnnotatedService therefore throws ServiceNotFoundException for them.
        if (annotatedServiceInterface.isAnnotationPresent(IdRepoConfig.class)) {
            addIdRepoSchemaXmlToMemory(serviceFactory.create(annotatedServiceInterface));
        } else if (!services.containsKey(annotatedServiceInterface)) {
            Supplier<AnnotatedService<?>> withoutConfig = () -> serviceFactory.create(annotatedServiceInterface);
            Function<Config, AnnotatedService<?>> withConfig = a -> serviceFactory.create(annotatedServiceInterface, a);
            // Uses the explicit Config annotation when one is supplied. Otherwise the annotation
            // is read from the interface itself.
            AnnotatedService<?> annotatedService = serviceAnnotation.map(withConfig).orElseGet(withoutConfig);
            addServiceSchemaXmlToMemory(annotatedService);
            // For a top-level service, each sub-service is keyed by its own type and the parent
            // type is not stored. Otherwise the type itself is stored.
            if (annotatedService.isService()) {
                annotatedService.getSubServices().forEach(config -> services.put(config.getType(), config));
            } else {
                services.put(annotatedServiceInterface, annotatedService);
            }
        }
    }

    private void addServiceSchemaXmlToMemory(AnnotatedService<?> annotatedService) throws SMSException {
        // With file-based config disabled this is a no-op, because the schema is then read from
        // SMS itself.
        if (SmsWrapperObject.isFileBasedConfigEnabled()) {
            Document serviceXml = schemaBuilder.buildSchema(annotatedService);
            SchemaMemory.loadServiceSchema(serviceXml);
        }
    }

    private void addIdRepoSchemaXmlToMemory(AnnotatedService<?> annotatedService) throws SMSException {
        if (SmsWrapperObject.isFileBasedConfigEnabled()) {
            Document serviceXml = schemaBuilder.buildIdRepoSchema(annotatedService);
            // Only the first SubSchema element of the built id-repo schema is taken. If there is
            // none, item(0) returns null and the insert below gets a null node.
            Node newIdRepo = serviceXml.getElementsByTagName("SubSchema").item(0);
            // This edits the in-memory copy of the shared identity repository service schema. It
            // assumes that schema is already loaded, because the Organization lookup below expects
            // at least one match.
            String serviceSchemaString = SchemaMemory.getServiceSchema("sunIdentityRepositoryService");
            Document serviceSchema = SMSSchema.getXMLDocument(serviceSchemaString, false);
            NodeList nodes = serviceSchema.getElementsByTagName("Organization");
            Node orgSchema = nodes.item(0);
            // Inserts the new id-repo SubSchema as the first child of the Organization element,
            // ahead of the existing entries. The node comes from a different Document than the one
            // it is inserted into, so it is imported into that Document first.
            orgSchema.insertBefore(serviceSchema.importNode(newIdRepo, true), orgSchema.getChildNodes().item(0));
            // Writes the whole edited schema back under the same service name with version "1.0",
            // replacing the earlier in-memory copy. Starting two id-repo types in turn therefore
            // stacks their SubSchemas.
            SchemaMemory.putServiceSchema("sunIdentityRepositoryService",
                    SMSSchema.schemaToXML(XMLUtils.getChildNode(serviceSchema, "Schema"),
                            "sunIdentityRepositoryService", "1.0"));
        }
    }

    /**
     * Update a previously installed service with a new schema. This does NOT start the service.
     *
     * WARNING: This method only provides a basic upgrade facility.
     *
     * @param annotatedServiceInterface The interface to register onto the service management system.
     * @param serviceAnnotation The {@link Config} service annotation to use.
     * @throws SMSException If there was an SMS error upgrading the service.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public void upgradeService(Class<?> annotatedServiceInterface, Config serviceAnnotation)
            throws SMSException, SSOException {
        upgradeService(serviceFactory.create(annotatedServiceInterface, serviceAnnotation));
    }

    /**
     * Update a previously installed service with a new schema. This does NOT start the service.
     *
     * WARNING: This method only provides a basic upgrade facility.
     *
     * @param annotatedServiceInterface The interface to register onto the service management system.
     * @throws SMSException If there was an SMS error upgrading the service.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public void upgradeService(Class<?> annotatedServiceInterface) throws SMSException, SSOException {
        upgradeService(serviceFactory.create(annotatedServiceInterface));
    }

    private void upgradeService(AnnotatedService<?> annotationAdapter)
            throws SSOException, SMSException {
        ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
        // Id-repo upgrades replace only their own sub-schema, looked up by name. Any other service
        // has its whole schema replaced.
        if (annotationAdapter.getType().isAnnotationPresent(IdRepoConfig.class)) {
            Document idRepoSchema = schemaBuilder.buildIdRepoSchema(annotationAdapter);
            sm.getSchemaManager("sunIdentityRepositoryService", "1.0")
                    .getOrganizationSchema()
                    .replaceSubSchema(annotationAdapter.getName(), idRepoSchema);
        } else {
            Document serviceXml = schemaBuilder.buildSchema(annotationAdapter);
            ServiceSchemaManager ssm = sm.getSchemaManager(annotationAdapter.getName(), annotationAdapter.getVersion());
            try {
                // The schema is serialised to UTF-8 bytes and fed back as a stream, because
                // replaceSchema reads XML from an input stream.
                ssm.replaceSchema(new ByteArrayInputStream(XMLUtils.print(serviceXml)
                        .getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                logger.error("failed to upgrade a service {}", annotationAdapter.getName(), e);
            }
        }
    }

    /**
     * Register and activate a service.
     *
     * @param annotatedServiceInterface The interface to register onto the service management system.
     * @param serviceAnnotation The {@link Config} service annotation to use.
     * @throws SMSException If there was an SMS error starting the service.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public void installService(Class<?> annotatedServiceInterface, Config serviceAnnotation)
            throws SSOException, SMSException {
        // The order matters. The schema is persisted to SMS first, and then the type is loaded
        // into memory and entered into the map.
        installService(serviceFactory.create(annotatedServiceInterface, serviceAnnotation));
        startService(annotatedServiceInterface, serviceAnnotation);
    }

    /**
     * Register and activate a service.
     *
     * @param annotatedServiceInterface The interface to register onto the service management system.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was an SMS error starting the service.
     */
    @Override
    public void installService(Class<?> annotatedServiceInterface) throws SSOException, SMSException {
        installService(serviceFactory.create(annotatedServiceInterface));
        startService(annotatedServiceInterface);
    }

    private void installService(AnnotatedService<?> annotationAdapter) throws SSOException, SMSException {
        // Installing is only allowed before setPluginsAreInstalled(true) has been called.
        // Afterwards it fails straight away, before any SMS access.
        if (pluginsAreInstalled) {
            throw new SMSException("Plugins are already installed, this method should be called during the install "
                    + "phase of the plugin lifecycle using the 'onInstall' hook.");
        }
        ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
        // Id-repo types are added as a sub-schema of the identity repository organization schema
        // instead of being registered as a separate service. Unlike the branch below, this one
        // does no existence check.
        if (annotationAdapter.getType().isAnnotationPresent(IdRepoConfig.class)) {
            Document idRepoSchema = schemaBuilder.buildIdRepoSchema(annotationAdapter);
            sm.getSchemaManager("sunIdentityRepositoryService", "1.0")
                    .getOrganizationSchema()
                    .addSubSchema(idRepoSchema);
        } else if (!sm.getServiceNames().contains(annotationAdapter.getName())) {
            Document serviceXml = schemaBuilder.buildSchema(annotationAdapter);
            sm.registerService(serviceXml);
        }
    }

    /**
     * Retrieve a schema representation of a given service.
     *
     * @param annotatedServiceInterface An annotated service interface.
     * @return A Pair((String)(name), (Document)(schema)).
     */
    public Pair<String, Document> getServiceSchema(Class<? extends ServiceComponentConfig> annotatedServiceInterface) {
        AnnotatedService<? extends ServiceComponentConfig> annotationAdapter =
                serviceFactory.create(annotatedServiceInterface);
        return Pair.of(annotationAdapter.getName(), schemaBuilder.buildSchema(annotationAdapter));
    }

    /**
     * List the classes that have been registered in this registry.
     *
     * @return The previously registered types.
     */
    public Collection<Class<?>> getRegisteredServices() {
        // This is a read-only view over the live key set, not a snapshot. Later registrations show
        // up in it.
        return Collections.unmodifiableSet(services.keySet());
    }

    /**
     * Remove a previously installed service from SMS.
     *
     * @param serviceInterface The interface of the service to remove.
     * @throws SMSException If there was an SMS error removing the service.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public void unregisterService(Class<?> serviceInterface) throws SMSException, SSOException {
        unregisterService(serviceFactory.create(serviceInterface));
    }

    /**
     * Remove a previously installed service from SMS.
     *
     * @param serviceInterface The interface of the service to remove.
     * @param serviceAnnotation The service annotation to use to derive the service name and version.
     * @throws SMSException If there was an SMS error removing the service.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public void unregisterService(Class<?> serviceInterface, Config serviceAnnotation) throws SMSException,
            SSOException {
        unregisterService(serviceFactory.create(serviceInterface, serviceAnnotation));
    }

    private void unregisterService(AnnotatedService<?> annotationAdapter) throws SSOException, SMSException {
        ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
        // Id-repo sub-schemas are removed without an existence check. An ordinary service is
        // removed only when SMS already lists its name, so removing a missing service does
        // nothing.
        if (annotationAdapter.getType().isAnnotationPresent(IdRepoConfig.class)) {
            sm.getSchemaManager("sunIdentityRepositoryService", "1.0")
                    .getOrganizationSchema()
                    .removeSubSchema(annotationAdapter.getName());
        } else if (sm.getServiceNames().contains(annotationAdapter.getName())) {
            sm.removeService(annotationAdapter.getName(), annotationAdapter.getVersion());
        }
    }

    /**
     * Find a registered type by service name.
     *
     * @param serviceName the name of the service.
     * @return The corresponding registered type.
     */
    public Class<?> findTypeByServiceName(String serviceName) {
        // Takes the first entry whose service name matches. HashMap order is unspecified, so if
        // two types share a name the result is arbitrary. An unknown name throws
        // IllegalArgumentException.
        return services.entrySet().stream()
                .filter(e -> e.getValue().getName().equals(serviceName))
                .findFirst()
                .map(Map.Entry::getKey)
                .orElseThrow(() ->
                        new IllegalArgumentException("Unable to find service with name: " + serviceName));
    }

    /**
     * Create a listener for a service.
     *
     * @param serviceType The interface for the a service.
     * @return A listener for that service.
     */
    @Override
    public Listener createListener(Class<?> serviceType) {
        // Fails fast with IllegalArgumentException for types that were never registered or
        // started.
        Reject.ifFalse(services.containsKey(serviceType), "Not a registered service: " + serviceType);
        return serviceListeners.forService(services.get(serviceType).getName());
    }

    /**
     * Load a singleton global instance.
     *
     * @param serviceInterface The type implemented by the service.
     * @param <T> The type implemented by the service.
     * @return The instance.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was a SMS exception calling SMS.
     */
    @Override
    public <T> T getGlobalSingleton(Class<T> serviceInterface) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);
        // The supplier is lazy. Each get re-reads the global config from the data store chosen for
        // this service.
        ServiceConfigSupplier config = () -> configManager.getGlobalConfig(null, globalStore(service));
        return instanceBuilder.buildInstance(Optional.empty(), service, Optional.of(config),
                schemaManager::getGlobalSchema);
    }

    @Override
    public <T> void updateGlobalSingleton(T instance) throws SSOException, SMSException {
        // A raw cast is used because findAnnotatedService can match a super-interface of the
        // instance's class, and the generic bound cannot be proved at compile time.
        @SuppressWarnings({"unchecked", "rawtypes"})
        AnnotatedService<? super T> service = (AnnotatedService) findAnnotatedService(instance.getClass())
                .orElseThrow(() -> new IllegalArgumentException("Type does not implement an annotated service: "
                        + instance.getClass()));
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);

        // This changes the global defaults held by the default-config service, not a stored global
        // config entry.
        DefaultConfigServiceHolder.get()
                .setDefaultsForService(
                        schemaManager.getGlobalSchema().getServiceName(),
                        configBuilder.build(service, instance),
                        SchemaType.GLOBAL,
                        schemaManager.getGlobalSchema());
    }

    /**
     * Load a singleton realm instance.
     *
     * @param serviceInterface The type implemented by the service.
     * @param realm The realm to load the instance for.
     * @param <T> The type implemented by the service.
     * @return As Optional wrapper of the instance.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was a SMS exception calling SMS.
     */
    @Override
    public <T> Optional<T> getRealmSingleton(Class<T> serviceInterface, Realm realm) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);
        ServiceConfigSupplier config = () -> configManager.getOrganizationConfig(
                realm.asDN(),
                null,
                realmStore(realm, service));
        // exists() reads through the supplier, so it queries the store once here and again when
        // the instance is built.
        if (config.exists()) {
            return Optional.of(
                    instanceBuilder.buildInstance(Optional.of(realm), service, Optional.of(config),
                            schemaManager::getOrganizationSchema));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Load a collection instance.
     *
     * @param serviceInterface The global service type implemented by the service.
     * @param id The identifier of the collection instance.
     * @param <T> The type implemented by the service.
     * @return As Optional wrapper of the instance.
     * @throws SSOException If there was a token exception calling SMS.
     * @throws SMSException If there was a SMS exception calling SMS.
     */
    public <T> Optional<T> getGlobalInstance(Class<T> serviceInterface, String id) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);
        ServiceConfigSupplier config = () -> configManager.getGlobalConfig(null, globalStore(service))
                .getSubConfig(id);
        // The sub-config may be null or may not exist. Both cases give empty instead of an
        // exception.
        if (Optional.ofNullable(config.getServiceConfig()).map(ServiceConfig::exists).orElse(false)) {
            return Optional.of(instanceBuilder.buildInstance(Optional.empty(), service, Optional.of(config),
                    schemaManager::getGlobalSchema));
        } else {
            return Optional.empty();
        }
    }

    private <T> DataStoreId realmStore(Realm realm, AnnotatedService<T> service) {
        return dataStoreLookup.lookupRealmId(service.getName(), realm);
    }

    private <T> DataStoreId globalStore(AnnotatedService<T> service) {
        return dataStoreLookup.lookupGlobalId(service.getName());
    }

    public <T> T getGlobalDefaults(Class<T> serviceInterface) throws SMSException, SSOException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        return instanceBuilder.buildDefaults(Optional.empty(), service, Optional.empty(), schemaManager::getGlobalSchema);
    }

    @Override
    public <T> T getRealmDefaults(Class<T> serviceInterface) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        return instanceBuilder.buildDefaults(Optional.empty(), service, Optional.empty(),
                schemaManager::getOrganizationSchema);
    }

    /**
    * Load a collection instance.
    *
    * @param serviceInterface The realm service type implemented by the service.
    * @param realm The realm to load the instance for.
    * @param id The ID of the collection instance.
    * @param <T> The type implemented by the service.
    * @return As Optional wrapper of the instance.
    * @throws SSOException If there was a token exception calling SMS.
    * @throws SMSException If there was a SMS exception calling SMS.
    */
    @Override
    public <T> Optional<T> getRealmInstance(Class<T> serviceInterface, Realm realm, String id)
            throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);

        // The organization config is read through the realm's data store, as other realm reads are.
        DataStoreId dataStoreId = realmStore(realm, service);
        ServiceConfig organizationConfig = configManager.getOrganizationConfig(realm.asDN(), null, dataStoreId);
        // An absent realm config means there can be no collection instances, so the sub-config
        // lookup is skipped.
        if (!organizationConfig.exists()) {
            return Optional.empty();
        }
        // The supplier re-reads the organization config each time it is called, so later reads
        // pick up changes.
        ServiceConfigSupplier config = () ->
                configManager.getOrganizationConfig(realm.asDN(), null, dataStoreId).getSubConfig(id);
        if (Optional.ofNullable(config.getServiceConfig()).map(ServiceConfig::exists).orElse(false)) {
            return Optional.of(instanceBuilder.buildInstance(Optional.of(realm), service, Optional.of(config),
                    schemaManager::getOrganizationSchema));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Get a singleton attached to a specifc identity.
     *
     * @param serviceInterface The type implemented by the service.
     * @param identity The identity in question.
     * @param <T> The type implemented by the service.
     * @return An optional of the service instance.
     */
    @Override
    public <T> Optional<T> getIdentitySingleton(Class<T> serviceInterface, Identity identity)
            throws SSOException, SMSException {
        try {
            AMIdentity amIdentity = convertIdentityToUser(identity);
            AnnotatedService<T> service = getAnnotatedService(serviceInterface);
            // An empty attribute map is taken to mean the service is not assigned to this
            // identity, so empty is returned.
            Map<String, Set<String>> attributes = amIdentity.getServiceAttributes(service.getName());
            if (attributes.isEmpty()) {
                return Optional.empty();
            }
            ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
            // This supplier serves attributes read once from the identity's service assignment,
            // not from SMS config. getServiceConfig throws and exists() is always true.
            ServiceConfigSupplier config = new ServiceConfigSupplier() {
                @Override
                public Map<String, Set<String>> get() {
                    return attributes;
                }

                @Override
                public ServiceConfig getServiceConfig() {
                    throw new IllegalStateException(
                            "Service config should never be directly accessed in the ServiceAssignable case"
                    );
                }

                @Override
                public boolean exists() {
                    return true;
                }

                @Override
                public String getName() {
                    return service.getName();
                }
            };
            return Optional.of(instanceBuilder.buildInstance(Optional.empty(), service, Optional.of(config),
                    schemaManager::getUserSchema));
        } catch (IdRepoException e) {
            // Identity repository failures are wrapped so callers only have to handle SMS and SSO
            // exceptions.
            throw new SMSException(e, "Encountered exception while performing operation");
        }
    }

    /**
     * Create attachment to a specific identity.
     *
     * @param identity The identity in question.
     * @param serviceInstance The attachment to the identity.
     * @param <T> The type implemented by the service.
     */
    public <T> void createIdentitySingleton(Identity identity, T serviceInstance) throws SSOException, SMSException {
        try {
            AMIdentity amIdentity = convertIdentityToUser(identity);
            AnnotatedService<T> service = getAnnotatedService(serviceInstance);
            String serviceName = service.getName();
            // Assignment is refused when the service is not assignable to the identity or is
            // already assigned. Both cases throw SMSException before any write.
            if (!amIdentity.getAssignableServices().contains(serviceName)) {
                throw new SMSException("Requested service is not assignable to this identity");
            }
            if (amIdentity.getAssignedServices().contains(serviceName)) {
                throw new SMSException("Requested service is already assigned to this identity");
            }
            amIdentity.assignService(serviceName, configBuilder.build(service, serviceInstance));
        } catch (IdRepoException e) {
            throw new SMSException(e, "Encountered exception while performing operation");
        }
    }

    /**
     * Create a realm singleton instance.
     *
     * @param realm The realm in which we want to create the instance.
     * @param serviceInstance The instance to create.
     * @param <T> The type implemented by the service.
     */
    @Override
    public <T> void createRealmSingleton(Realm realm, T serviceInstance) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInstance);
        // Only realm-scoped non-collection services can be created as a realm singleton. Any other
        // kind fails with IllegalArgumentException.
        Reject.ifFalse(service.isRealm(), "Cannot create a global service in a realm");
        Reject.ifTrue(service.isCollection(), "Cannot create a collection as a singleton");
        ServiceConfigManager configManager = getServiceConfigManager(service);
        configManager.createOrganizationConfig(realm.asDN(),
                configBuilder.build(service, serviceInstance), realmStore(realm, service));
    }

    /**
     * Create a realm collection instance.
     *
     * @param realm The realm in which we want to create the instance.
     * @param id The identifier of the instance.
     * @param serviceInstance The instance to create.
     * @param <T> The type implemented by the service.
     */
    public <T> void createRealmInstance(Realm realm, String id, T serviceInstance) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInstance);
        Reject.ifFalse(service.isRealm(), "Cannot create a global service in a realm");
        Reject.ifFalse(service.isCollection(), "Cannot create a singleton as a collection instance");
        ServiceConfigManager configManager = getServiceConfigManager(service);
        // The instance is added under the "instance" sub-schema with priority 0, inside the realm
        // config held in the realm's data store.
        configManager.getOrganizationConfig(realm.asDN(), null, realmStore(realm, service))
                .addSubConfig(id, INSTANCE_SUB_SCHEMA_NAME, 0, configBuilder.build(service, serviceInstance));
    }

    /**
     * Create a global instance in a collection.
     *
     * @param id The identifier of the instance that you want to create.
     * @param serviceInstance The instance to create.
     * @param <T> The global service type implemented by the service.
     */
    public <T> void createGlobalInstance(String id, T serviceInstance) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInstance);
        Reject.ifFalse(service.isGlobal(), "Cannot create a realm service globally");
        Reject.ifFalse(service.isCollection(), "Cannot create a singleton as a collection instance");
        // The config manager is built directly; the global config is read through the same global
        // store lookup that the read methods use.
        ServiceConfigManager configManager = configManagerFactory.create(service.getName(), service.getVersion());
        configManager.getGlobalConfig(null, globalStore(service)).addSubConfig(id, INSTANCE_SUB_SCHEMA_NAME, 0,
                configBuilder.build(service, serviceInstance));
    }

    /**
     * Load all collection instances.
     *
     * @param serviceInterface The global service type implemented by the service.
     * @param <T> The type implemented by the service.
     * @return The set of collection instances.
     * @throws SMSException If there was a SMS exception calling SMS.
     * @throws SSOException If there was a token exception calling SMS.
     */
    public <T> Set<T> getGlobalInstances(Class<T> serviceInterface) throws SMSException, SSOException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        Reject.ifFalse(service.isGlobal(), "Cannot read a realm service globally");
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);

        DataStoreId dataStoreId = globalStore(service);
        ServiceConfig configContainer = configManager.getGlobalConfig(null, dataStoreId);
        Set<T> result = new HashSet<>();
        // Sub-configs are listed eagerly. Each built instance gets a supplier that looks its
        // sub-config up again by name. Entries that do not exist are skipped.
        for (Pair<String, ServiceConfig> instance: subConfigsOf(configContainer)) {
            if (instance.getSecond().exists()) {
                result.add(instanceBuilder.buildInstance(Optional.empty(), service,
                        Optional.of(() -> configManager.getGlobalConfig(null, dataStoreId)
                                .getSubConfig(instance.getFirst())), schemaManager::getGlobalSchema));
            }
        }
        return result;
    }

    /**
     * Load all collection instances for a realm.
     *
     * @param serviceInterface The realm service type implemented by the service.
     * @param realm The realm in which we want to load the instances.
     * @param <T> The type implemented by the service.
     * @return The set of collection instances.
     * @throws SMSException If there was a SMS exception calling SMS.
     * @throws SSOException If there was a token exception calling SMS.
     */
    @Override
    public <T> Set<T> getRealmInstances(Class<T> serviceInterface, Realm realm) throws SSOException, SMSException {
        AnnotatedService<T> service = getAnnotatedService(serviceInterface);
        Reject.ifFalse(service.isRealm(), "Cannot read a global service from a realm");
        ServiceSchemaManager schemaManager = getServiceSchemaManager(service);
        ServiceConfigManager configManager = getServiceConfigManager(service);

        DataStoreId dataStoreId = realmStore(realm, service);
        String realmDn = realm.asDN();
        ServiceConfig organizationConfig = configManager.getOrganizationConfig(realmDn, null, dataStoreId);

        // Both a null config and a non-existent config are treated as empty, so this returns an
        // empty set instead of throwing.
        if (organizationConfig == null || !organizationConfig.exists()) {
            // If the config has not been created then there are no instances to load.
            return Collections.emptySet();
        }

        Set<T> result = new HashSet<>();
        for (Pair<String, ServiceConfig> instance
                : subConfigsOf(organizationConfig)) {
            if (instance.getSecond().exists()) {
                result.add(instanceBuilder.buildInstance(Optional.of(realm), service,
                        Optional.of(() -> configManager.getOrganizationConfig(realmDn, null, dataStoreId)
                                .getSubConfig(instance.getFirst())),
                        schemaManager::getOrganizationSchema));
            }
        }
        return result;
    }

    /**
     * Pairs each sub-config name with its config, keeping the order of getSubConfigNames. An empty
     * container gives an empty list.
     */
    private List<Pair<String, ServiceConfig>> subConfigsOf(ServiceConfig configContainer)
            throws SMSException, SSOException {
        List<Pair<String, ServiceConfig>> configs = new ArrayList<>();
        for (String name: configContainer.getSubConfigNames()) {
            configs.add(Pair.of(name, configContainer.getSubConfig(name)));
        }
        return configs;
    }

    /**
     * Get the service descriptor from the annotation.
     *
     * @param serviceInterface Should have a {@link org.braledex.openam.annotations.sm.Config} annotation
     * on the interface.
     * @param <T> The type implementing the service.
     * @return The service descriptor.
     * @throws ServiceNotFoundException If the service has not been registered.
     */
    public <T> AnnotatedService<T> getAnnotatedService(Class<T> serviceInterface) throws ServiceNotFoundException {
        // This is an unchecked cast. It is correct only because entries are stored with their own
        // type as the key, with sub-services keyed by their config type.
        @SuppressWarnings("unchecked")
        AnnotatedService<T> annotatedService = (AnnotatedService<T>) services.get(serviceInterface);
        if (annotatedService == null) {
            throw new ServiceNotFoundException("Interface " + serviceInterface.getName()
                    + " is not registered with the registry");
        }
        return annotatedService;
    }

    /**
     * Looks up the exact class first, then searches its directly declared interfaces depth-first.
     * Superclasses are not searched, and the first match found is returned.
     */
    private <T> Optional<AnnotatedService<? super T>> findAnnotatedService(Class<T> type) {
        @SuppressWarnings("unchecked")
        AnnotatedService<? super T> annotatedService = (AnnotatedService<? super T>) services.get(type);

        if (annotatedService == null) {
            // Each interface is searched recursively, so an annotated super-interface of a
            // declared interface is also found.
            return Arrays.stream(type.getInterfaces())
                    .map(this::findAnnotatedService)
                    .flatMap(s -> s.map(Stream::of).orElse(Stream.empty()))
                    .findFirst()
                    .map(s -> (AnnotatedService<? super T>) s);
        } else {
            return Optional.of(annotatedService);
        }
    }

    private <T> AnnotatedService<T> getAnnotatedService(T serviceInstance) {
        @SuppressWarnings("unchecked")
        Optional<AnnotatedService<T>> serviceType = (Optional<AnnotatedService<T>>) findService(serviceInstance.getClass());
        return serviceType.orElseThrow(() -> new IllegalArgumentException("Instance did not implement recognised service type"));
    }

    /**
     * Same search as findAnnotatedService, but findAny may return any match when several
     * interfaces are registered.
     */
    private Optional<? extends AnnotatedService<?>> findService(Class<?> type) {
        if (services.containsKey(type)) {
            return Optional.of(services.get(type));
        } else {
            return Arrays.stream(type.getInterfaces())
                    .map(this::findService)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findAny();
        }
    }

    private <T> ServiceConfigManager getServiceConfigManager(AnnotatedService<T> service)
            throws SMSException, SSOException {
        return configManagerFactory.create(service.getName(), service.getVersion());
    }

    private <T> ServiceSchemaManager getServiceSchemaManager(AnnotatedService<T> service)
            throws SMSException, SSOException {
        // Schema managers are built by service name only, so the version is ignored here, unlike
        // for config managers.
        return schemaManagerFactory.build(service.getName());
    }

    private AMIdentity convertIdentityToUser(Identity identity) throws SSOException, IdRepoException {
        // The identity is loaded with the admin token, so reading it does not depend on the
        // caller's session. Anything that is not a USER identity is rejected with SSOException.
        AMIdentity amIdentity = new AMIdentity(AdminTokenAction.getInstance().run(), identity.asUniversalId());
        if (!amIdentity.getType().equals(IdType.USER)) {
            throw new SSOException("Attempted to convert non user identity to user");
        }
        return amIdentity;
    }

    @Override
    public void setPluginsAreInstalled(boolean pluginsAreInstalled) {
        this.pluginsAreInstalled = pluginsAreInstalled;
    }
}
