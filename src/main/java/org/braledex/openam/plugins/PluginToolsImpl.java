/*
 * Connects plugin code to the server's service configuration, its auth node registry and its
 * secrets subsystem. Each public method takes a plugin class or a schema stream and passes it to
 * the ServiceManager from CoreWrapper, the AnnotatedServiceRegistry or the NodeRegistry,
 * rethrowing SSOException and SMSException as PluginException. Auth node methods first check that
 * the class implements Node and carries Node.Metadata. They then wrap both in a NodeConfig, which
 * acts as the Config instance the service registry needs. Where a method touches both the service
 * configuration and NodeRegistry or Secrets, the configuration step runs first, so a failure there
 * leaves the other unchanged.
 */
package org.braledex.openam.plugins;

import com.google.common.collect.ImmutableSet;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.secrets.BaseSecretStoreProvider;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;

/**
 * Default implementation of {@link PluginTools}.
 *
 */
public class PluginToolsImpl implements PluginTools {

    /**
     * Supplies the admin token, the ServiceManager, schema managers and the installation directory
     * used by the schema-stream and path methods.
     */
    private final CoreWrapper coreWrapper;
    private final NodeRegistry nodeRegistry;
    private final AnnotatedServiceRegistry annotatedServiceRegistry;
    private final Secrets secrets;

    /**
     * Default constructor.
     * @param coreWrapper a {@link CoreWrapper} instance. Must not be null.
     * @param nodeRegistry a {@link NodeRegistry} instance. Must not be null.
     * @param annotatedServiceRegistry an {@link AnnotatedServiceRegistry} instance. Must not be null.
     * @param secrets a {@link Secrets} instance.
     */
    @Inject
    public PluginToolsImpl(CoreWrapper coreWrapper, NodeRegistry nodeRegistry,
            AnnotatedServiceRegistry annotatedServiceRegistry, Secrets secrets) {
        this.coreWrapper = coreWrapper;
        this.nodeRegistry = nodeRegistry;
        this.annotatedServiceRegistry = annotatedServiceRegistry;
        this.secrets = secrets;
    }

    @Override
    public void addSmsService(InputStream inputStream) throws PluginException {
        // The service name returned by createSmsService is not used here; only the registration
        // side effect matters.
        createSmsService(inputStream);
    }

    @Override
    public void addAuthModule(Class<?> moduleClass, InputStream inputStream) throws PluginException {
        // The module's own schema is registered before the authenticator list names its class. If
        // that step throws, the auth service defaults are left untouched.
        addSmsService(inputStream);

        try {
            // Works on the global schema of the core auth service, whose default attribute values
            // hold the list of authenticator class names.
            ServiceSchemaManager mgr = coreWrapper.getServiceSchemaManager("iPlanetAMAuthService",
                    coreWrapper.getAdminToken());
            ServiceSchema ss = mgr.getGlobalSchema();

            Map<String, Set<String>> attrValues = DefaultConfigServiceHolder.get().getDefaultsForService(ss);

            Set<String> values = attrValues.get("iplanet-am-auth-authenticators");
            // A missing or empty value set is replaced with a new set so the add below always has
            // a set to work on; for a missing key, attrValues.get returns null.
            if (CollectionUtils.isEmpty(values)) {
                values = new HashSet<>();
            }
            // Being a set, the list is unchanged if the class name is already present, so repeated
            // calls for one module do not add duplicates.
            values.add(moduleClass.getName());

            attrValues.put("iplanet-am-auth-authenticators", values);

            // Writes the whole attribute map back as the service defaults, not just the changed
            // attribute, using the service name and type taken from the same schema.
            DefaultConfigServiceHolder.get().setDefaultsForService(ss.getServiceName(), attrValues,
                    ss.getServiceType(), ss);

        } catch (SMSException | SSOException e) {
            throw new PluginException("An exception occurred during auth module registration", e);
        }
    }

    /**
     * Each IdRepo method is a thin wrapper over the matching AnnotatedServiceRegistry call; only
     * the exception type and message differ.
     */
    public void installIdRepo(Class<?> idRepoConfig) throws PluginException {
        try {
            annotatedServiceRegistry.installService(idRepoConfig);
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during IdRepo installation", e);
        }
    }

    public void upgradeIdRepo(Class<?> idRepoConfig) throws PluginException {
        try {
            annotatedServiceRegistry.upgradeService(idRepoConfig);
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during IdRepo upgrade", e);
        }
    }

    public void startIdRepo(Class<?> idRepoConfig) throws PluginException {
        try {
            annotatedServiceRegistry.startService(idRepoConfig);
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during IdRepo start up", e);
        }
    }

    public void uninstallIdRepo(Class<?> idRepoConfig) throws PluginException {
        try {
            annotatedServiceRegistry.unregisterService(idRepoConfig);
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during IdRepo removal", e);
        }
    }

    @Override
    @Deprecated
    public void registerAuthNode(Class<?> nodeClass) throws PluginException {

        // Rejects, via IllegalArgumentException, classes that do not implement Node or lack
        // Node.Metadata, before any configuration is written.
        Node.Metadata metadata = getValidNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            // The config class named in the metadata defines the node's settings, and nodeConfig
            // supplies the service name, scope and other properties normally read from a Config
            // annotation.
            annotatedServiceRegistry.registerService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        // Reached only if service registration succeeded, so a node is never put in the registry
        // without its configuration service.
        nodeRegistry.registerNode(nodeClass, nodeConfig, metadata);
    }

    @Override
    public void addNodeToRegistry(Class<?> nodeClass) {
        // Same check as getValidNodeMetaData, done inline because getNodeMetaData only checks the
        // annotation.
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Node.Metadata metadata = getNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        // Only updates the node registry; no configuration service is registered, installed or
        // started.
        nodeRegistry.registerNode(nodeClass, nodeConfig, metadata);
    }

    @Override
    public void upgradeAuthNode(Class<?> nodeClass) throws PluginException {
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Node.Metadata metadata = getNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            // Upgrading changes only the stored service; the node registry is not touched, so the
            // node stays registered as it was.
            annotatedServiceRegistry.upgradeService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

    }

    @Override
    public void installAuthNode(Class<?> nodeClass) throws PluginException {
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Node.Metadata metadata = getNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            annotatedServiceRegistry.installService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        // As with registerAuthNode, the node is added to the registry only after installation
        // succeeds.
        nodeRegistry.registerNode(nodeClass, nodeConfig, metadata);
    }

    @Override
    public void uninstallAuthNode(Class<?> nodeClass) throws PluginException {
        Node.Metadata metadata = getValidNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            // The config service is removed first; if that throws, the node stays in the registry.
            annotatedServiceRegistry.unregisterService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        // Looks the node up by the name NodeConfig derives, the same name the other methods pass
        // in through nodeConfig, for example "acme-MyNode" for namespace "acme" and class MyNode.
        nodeRegistry.unregisterNode(nodeConfig.name());
    }

    @Override
    public void startAuthNode(Class<?> nodeClass) throws PluginException {
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Node.Metadata metadata = getNodeMetaData(nodeClass);

        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            // Starting is done for nodes whose service already exists, and the node is registered
            // again afterwards so it is available for use.
            annotatedServiceRegistry.startService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        nodeRegistry.registerNode(nodeClass, nodeConfig, metadata);
    }

    /**
     * Checks only for the annotation; callers must check Node assignability themselves. Returns
     * the annotation instance from the class.
     */
    private Node.Metadata getNodeMetaData(Class<?> nodeClass) {
        Node.Metadata metadata = nodeClass.getAnnotation(Node.Metadata.class);

        if (metadata == null) {
            throw new IllegalArgumentException("nodeClass must be annotated with " + Node.Metadata.class.getName());
        }
        return metadata;
    }

    @Override
    @Deprecated
    public void registerService(Class<?> serviceClass) throws PluginException {

        try {
            // The service class carries its own configuration annotations, so unlike the node
            // methods no extra Config object is passed.
            annotatedServiceRegistry.registerService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    @Override
    public void installService(Class<?> serviceClass) throws PluginException {
        try {
            annotatedServiceRegistry.installService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    public void startService(Class<?> serviceClass) throws PluginException {
        try {
            annotatedServiceRegistry.startService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    @Override
    public void installSecretsStoreType(Class<?> type) throws PluginException {
        // Either provider flavour is accepted; any other class is rejected before anything is
        // installed.
        if (!SimpleSecretStoreProvider.class.isAssignableFrom(type)
                && !LockedSecretStoreProvider.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("secretsStoreClass must be an implementation of "
                    + SimpleSecretStoreProvider.class + " or " + LockedSecretStoreProvider.class);
        }
        // Narrows the class to the common provider type the registry and Secrets expect;
        // asSubclass throws ClassCastException if the class is not a BaseSecretStoreProvider.
        Class<? extends BaseSecretStoreProvider> secretsStoreClass = type.asSubclass(BaseSecretStoreProvider.class);

        try {
            annotatedServiceRegistry.installService(secretsStoreClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register new service", e);
        }

        try {
            // Reads the current global secrets settings so the new store type can be appended to
            // the existing list rather than replacing it.
            GlobalSecrets secretsSettings = annotatedServiceRegistry.getGlobalSingleton(GlobalSecrets.class);
            // The simple class name is the store type's identifier; for com.x.MyStore with
            // existing types {A, B}, the stored list becomes {A, B, MyStore}.
            String newServiceName = secretsStoreClass.getSimpleName();
            annotatedServiceRegistry.updateGlobalSingleton(new UpdatedGlobalSecrets(secretsSettings, newServiceName));
            // Runs after the global list is updated; if reading or updating the singleton fails,
            // the service stays installed but the store is not registered with Secrets.
            secrets.registerSecretStore(secretsStoreClass);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not obtain GlobalSecrets service to register in", e);

        }
    }

    @Override
    public void startSecretsStoreType(Class<?> type) throws PluginException {
        if (!SimpleSecretStoreProvider.class.isAssignableFrom(type)
                && !LockedSecretStoreProvider.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("secretsStoreClass must be an implementation of "
                    + BaseSecretStoreProvider.class);
        }
        Class<? extends BaseSecretStoreProvider> secretsStoreClass = type.asSubclass(BaseSecretStoreProvider.class);

        try {
            // Unlike installSecretsStoreType, the global store type list is not changed here; the
            // type is expected to be listed already from installation.
            annotatedServiceRegistry.startService(secretsStoreClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register new service", e);
        }

        secrets.registerSecretStore(secretsStoreClass);
    }

    private String createSmsService(InputStream inputStream) throws PluginException {
        try {
            ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
            // registerServices returns the names of the services defined in the stream. Only the
            // first one from the set's iterator is returned, and an empty set would make next()
            // throw NoSuchElementException, which is not wrapped.
            return sm.registerServices(inputStream).iterator().next();
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during service registration", e);
        }
    }

    /**
     * Resolves the given path against the installation directory.
     *
     * @param path The relative path to the thing being found, or just append the filename if desired.
     * @return A fully qualified Path for the thing requested.
     */
    public Path resolveInstallationPath(String path) {
        // Path.resolve returns the argument itself when it is absolute; a relative path such as
        // "config/a.json" becomes installDir/config/a.json.
        return coreWrapper.getInstallationDirectory().resolve(path);
    }

    /**
     * Combines both node checks, the Node interface first and then the annotation, each failing
     * with IllegalArgumentException.
     */
    private Node.Metadata getValidNodeMetaData(Class<?> nodeClass) {
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Node.Metadata metadata = nodeClass.getAnnotation(Node.Metadata.class);

        if (metadata == null) {
            throw new IllegalArgumentException("nodeClass must be annotated with " + Node.Metadata.class.getName());
        }
        return metadata;
    }

    /**
     * Used internally to tie plugin info to what the serviceRegistry needs to register an Auth Node.
     */
    private static class NodeConfig implements Config {

        /**
         * Keeps the node class for naming and i18n lookup, and the metadata for the namespace and
         * validator.
         */
        private final Class<?> nodeClass;
        private final Node.Metadata metadata;

        NodeConfig(Class<?> nodeClass, Node.Metadata metadata) {
            this.nodeClass = nodeClass;
            this.metadata = metadata;
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            // Reports itself as a Config annotation, so the registry can treat this hand-built
            // object like a real annotation.
            return Config.class;
        }

        @Override
        public String name() {
            // Prefixes the namespace when its string form is non-empty: namespace "acme" and class
            // MyNode give "acme-MyNode", while an empty namespace gives just "MyNode".
            if (StringUtils.isNotEmpty(metadata.namespace().toString())) {
                return metadata.namespace().toString() + "-" + nodeClass.getSimpleName();
            }
            return nodeClass.getSimpleName();
        }

        @Override
        public String version() {
            // Every node service gets version 1.0, whatever the node class.
            return "1.0";
        }

        @Override
        public String resourceName() {
            // Uses the same value as name(), so the REST resource name always matches the service
            // name.
            return name();
        }

        @Override
        public boolean collection() {
            // Marks node configuration as a collection, held per realm according to scope().
            return true;
        }

        @Override
        public Scope scope() {
            return Scope.REALM;
        }

        @Override
        public String i18nFile() {
            // Turns the class name into a resource path, for example com.x.MyNode into
            // com/x/MyNode, so each node's text bundle sits beside its class.
            return nodeClass.getName().replace(".", "/");
        }

        @Override
        public String descriptionKey() {
            return "nodeDescription";
        }

        @Override
        public Class<?> validator() {
            // Takes the validator from the node's metadata, so validation is declared on the node
            // class.
            return metadata.configValidator();
        }

        @Override
        public boolean hiddenFromConfigUi() {
            return false;
        }
    }

    private static class UpdatedGlobalSecrets implements GlobalSecrets {

        /**
         * Holds the previous store types plus the new one.
         */
        private final ImmutableSet<String> storeTypes;

        private UpdatedGlobalSecrets(GlobalSecrets secretsSettings, String newServiceName) {
            // ImmutableSet keeps insertion order and drops duplicates, so re-adding an existing
            // name leaves the list unchanged and the new type goes last.
            this.storeTypes = ImmutableSet.<String>builder().addAll(secretsSettings.storeTypes())
                    .add(newServiceName)
                    .build();
        }

        @Override
        public Set<String> storeTypes() {
            return storeTypes;
        }

    }
}
