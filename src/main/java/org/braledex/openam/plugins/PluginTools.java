package org.braledex.openam.plugins;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * The tools a plugin uses to install, upgrade and start its services, auth modules and nodes, id-repos and secret
 * store types.
 */
public interface PluginTools {

    /**
     * Registers the services of a service schema XML.
     *
     * @param inputStream the XML.
     * @throws PluginException when the services can't be registered.
     */
    void addSmsService(InputStream inputStream) throws PluginException;

    /**
     * Registers an auth module's service and lists its class among the authenticators.
     *
     * @param moduleClass the module class.
     * @param inputStream the module's service schema XML.
     * @throws PluginException when the module can't be registered.
     */
    void addAuthModule(Class<?> moduleClass, InputStream inputStream) throws PluginException;

    /**
     * Installs an id-repo type as a sub-schema of the id-repo service.
     *
     * @param idRepoConfig the annotated id-repo interface.
     * @throws PluginException when it can't be installed.
     */
    void installIdRepo(Class<?> idRepoConfig) throws PluginException;

    /**
     * Upgrades an id-repo type.
     *
     * @param idRepoConfig the annotated id-repo interface.
     * @throws PluginException when it can't be upgraded.
     */
    void upgradeIdRepo(Class<?> idRepoConfig) throws PluginException;

    /**
     * Starts an installed id-repo type.
     *
     * @param idRepoConfig the annotated id-repo interface.
     * @throws PluginException when it can't be started.
     */
    void startIdRepo(Class<?> idRepoConfig) throws PluginException;

    /**
     * Removes an id-repo type.
     *
     * @param idRepoConfig the annotated id-repo interface.
     * @throws PluginException when it can't be removed.
     */
    void uninstallIdRepo(Class<?> idRepoConfig) throws PluginException;

    /**
     * Registers a node's config service and the node.
     *
     * @param nodeClass the node class.
     * @throws PluginException when the service can't be registered.
     * @deprecated use {@link #installAuthNode} and {@link #startAuthNode}.
     */
    @Deprecated
    void registerAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Adds a node to the node registry only.
     *
     * @param nodeClass the node class.
     */
    void addNodeToRegistry(Class<?> nodeClass);

    /**
     * Upgrades a node's config service.
     *
     * @param nodeClass the node class.
     * @throws PluginException when the service can't be upgraded.
     */
    void upgradeAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Installs a node's config service and registers the node.
     *
     * @param nodeClass the node class.
     * @throws PluginException when the service can't be installed.
     */
    void installAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Removes a node's config service and the node.
     *
     * @param nodeClass the node class.
     * @throws PluginException when the service can't be removed.
     */
    void uninstallAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Starts a node's config service and registers the node.
     *
     * @param nodeClass the node class.
     * @throws PluginException when the service can't be started.
     */
    void startAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Registers an annotated service.
     *
     * @param serviceClass the annotated interface.
     * @throws PluginException when it can't be registered.
     * @deprecated use {@link #installService} and {@link #startService}.
     */
    @Deprecated
    void registerService(Class<?> serviceClass) throws PluginException;

    /**
     * Installs an annotated service.
     *
     * @param serviceClass the annotated interface.
     * @throws PluginException when it can't be installed.
     */
    void installService(Class<?> serviceClass) throws PluginException;

    /**
     * Starts an installed annotated service.
     *
     * @param serviceClass the annotated interface.
     * @throws PluginException when it can't be started.
     */
    void startService(Class<?> serviceClass) throws PluginException;

    /**
     * Installs a secret store type and lists it in the global secrets settings.
     *
     * @param type the store provider type.
     * @throws PluginException when it can't be installed.
     */
    void installSecretsStoreType(Class<?> type) throws PluginException;

    /**
     * Starts an installed secret store type.
     *
     * @param type the store provider type.
     * @throws PluginException when it can't be started.
     */
    void startSecretsStoreType(Class<?> type) throws PluginException;

    /**
     * Resolves a path against the installation directory.
     *
     * @param path the relative path.
     * @return the resolved path.
     */
    Path resolveInstallationPath(String path);
}
