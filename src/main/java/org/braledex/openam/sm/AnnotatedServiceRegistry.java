package org.braledex.openam.sm;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Optional;
import java.util.Set;

import org.braledex.am.config.Identity;
import org.braledex.am.config.Listener;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.core.realms.Realm;

/**
 * Registers annotated service interfaces with the configuration store, and reads and writes their configuration as
 * instances of those interfaces.
 */
public interface AnnotatedServiceRegistry {

    /**
     * Registers a service, installing its schema while plugins are not yet installed.
     *
     * @param annotatedServiceInterface The annotated interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the schema cannot be installed.
     */
    void registerService(Class<?> annotatedServiceInterface) throws SSOException, SMSException;

    /**
     * Registers a service described by the given annotation, installing its schema while plugins are not yet
     * installed.
     *
     * @param serviceInterface The interface.
     * @param serviceAnnotation The service annotation to use.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the schema cannot be installed.
     */
    void registerService(Class<?> serviceInterface, Config serviceAnnotation) throws SSOException, SMSException;

    /**
     * Starts an installed service, so that its configuration can be read and written.
     *
     * @param annotatedServiceInterface The annotated interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be started.
     */
    void startService(Class<?> annotatedServiceInterface) throws SSOException, SMSException;

    /**
     * Starts an installed service described by the given annotation.
     *
     * @param annotatedServiceInterface The interface.
     * @param serviceAnnotation The service annotation to use.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be started.
     */
    void startService(Class<?> annotatedServiceInterface, Config serviceAnnotation) throws SSOException, SMSException;

    /**
     * Replaces the schema of an installed service; does not start it.
     *
     * @param annotatedServiceInterface The annotated interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the schema cannot be replaced.
     */
    void upgradeService(Class<?> annotatedServiceInterface) throws SSOException, SMSException;

    /**
     * Replaces the schema of an installed service described by the given annotation; does not start it.
     *
     * @param annotatedServiceInterface The interface.
     * @param serviceAnnotation The service annotation to use.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the schema cannot be replaced.
     */
    void upgradeService(Class<?> annotatedServiceInterface, Config serviceAnnotation)
            throws SSOException, SMSException;

    /**
     * Installs and starts a service; refused once plugins are installed.
     *
     * @param annotatedServiceInterface The annotated interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be installed.
     */
    void installService(Class<?> annotatedServiceInterface) throws SSOException, SMSException;

    /**
     * Installs and starts a service described by the given annotation; refused once plugins are installed.
     *
     * @param annotatedServiceInterface The interface.
     * @param serviceAnnotation The service annotation to use.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be installed.
     */
    void installService(Class<?> annotatedServiceInterface, Config serviceAnnotation)
            throws SSOException, SMSException;

    /**
     * Removes an installed service.
     *
     * @param serviceInterface The annotated interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be removed.
     */
    void unregisterService(Class<?> serviceInterface) throws SSOException, SMSException;

    /**
     * Removes an installed service described by the given annotation.
     *
     * @param serviceInterface The interface.
     * @param serviceAnnotation The service annotation to use.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the service cannot be removed.
     */
    void unregisterService(Class<?> serviceInterface, Config serviceAnnotation) throws SSOException, SMSException;

    /**
     * The listener of a registered service's configuration changes.
     *
     * @param serviceType The annotated interface.
     * @return The listener.
     */
    Listener createListener(Class<?> serviceType);

    /**
     * The global configuration of a service.
     *
     * @param serviceInterface The annotated interface.
     * @param <T> The interface.
     * @return The configuration.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the configuration cannot be read.
     */
    <T> T getGlobalSingleton(Class<T> serviceInterface) throws SSOException, SMSException;

    /**
     * Stores a service's global configuration as the defaults of its global schema.
     *
     * @param instance The configuration.
     * @param <T> The interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the configuration cannot be stored.
     */
    <T> void updateGlobalSingleton(T instance) throws SSOException, SMSException;

    /**
     * A realm's configuration of a service.
     *
     * @param serviceInterface The annotated interface.
     * @param realm The realm.
     * @param <T> The interface.
     * @return The configuration, empty when the realm has none.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the configuration cannot be read.
     */
    <T> Optional<T> getRealmSingleton(Class<T> serviceInterface, Realm realm) throws SSOException, SMSException;

    /**
     * Creates a realm's configuration of a service.
     *
     * @param realm The realm.
     * @param serviceInstance The configuration.
     * @param <T> The interface.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the configuration cannot be created.
     */
    <T> void createRealmSingleton(Realm realm, T serviceInstance) throws SSOException, SMSException;

    /**
     * The instances of a realm's collection.
     *
     * @param serviceInterface The annotated interface.
     * @param realm The realm.
     * @param <T> The interface.
     * @return The instances.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the instances cannot be read.
     */
    <T> Set<T> getRealmInstances(Class<T> serviceInterface, Realm realm) throws SSOException, SMSException;

    /**
     * An instance of a realm's collection.
     *
     * @param serviceInterface The annotated interface.
     * @param realm The realm.
     * @param id The instance's id.
     * @param <T> The interface.
     * @return The instance, empty when there is none.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the instance cannot be read.
     */
    <T> Optional<T> getRealmInstance(Class<T> serviceInterface, Realm realm, String id)
            throws SSOException, SMSException;

    /**
     * The realm configuration defaults of a service.
     *
     * @param serviceInterface The annotated interface.
     * @param <T> The interface.
     * @return The defaults.
     * @throws SSOException If the admin token is not valid.
     * @throws SMSException If the schema cannot be read.
     */
    <T> T getRealmDefaults(Class<T> serviceInterface) throws SSOException, SMSException;

    /**
     * The configuration of a service assigned to an identity.
     *
     * @param serviceInterface The annotated interface.
     * @param identity The identity.
     * @param <T> The interface.
     * @return The configuration, empty when the service is not assigned.
     * @throws SSOException If the identity is not a user.
     * @throws SMSException If the configuration cannot be read.
     */
    <T> Optional<T> getIdentitySingleton(Class<T> serviceInterface, Identity identity)
            throws SSOException, SMSException;

    /**
     * Marks plugins as installed: registering then only records the service, and installing is refused.
     *
     * @param pluginsAreInstalled Whether plugins are installed.
     */
    void setPluginsAreInstalled(boolean pluginsAreInstalled);
}
