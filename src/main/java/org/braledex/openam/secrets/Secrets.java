package org.braledex.openam.secrets;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

/**
 * The secret store types that the server can use. The global secrets settings, which list them, are registered as
 * an annotated service when this is built.
 */
@Singleton
public class Secrets {

    /**
     * A concurrent set lets store types be registered from several threads. Registering the same
     * type twice keeps one entry.
     */
    private final Set<Class<? extends BaseSecretStoreProvider>> storeTypes = ConcurrentHashMap.newKeySet();

    /**
     * Constructs the secrets, registering the global secrets settings.
     *
     * @param registry the annotated service registry.
     * @throws SMSException when the settings can't be registered.
     * @throws SSOException when the admin token is not valid.
     */
    @Inject
    public Secrets(AnnotatedServiceRegistry registry) throws SMSException, SSOException {
        // Registration failure fails construction and therefore injection. Being a singleton, the
        // settings are registered once per injector.
        registry.registerService(GlobalSecrets.class);
    }

    /**
     * Registers a secret store type.
     *
     * @param storeType the store provider type.
     */
    public void registerSecretStore(Class<? extends BaseSecretStoreProvider> storeType) {
        storeTypes.add(storeType);
    }

    /**
     * Returns the registered secret store types.
     *
     * @return the types.
     */
    public Set<Class<? extends BaseSecretStoreProvider>> getStoreTypes() {
        // This is a read-only view, not a copy: types registered later appear in it, and callers
        // cannot modify it.
        return Collections.unmodifiableSet(storeTypes);
    }
}
