package org.braledex.openam.secrets;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The secret store types that the server can use.
 */
@Singleton
public class Secrets {

    private final Set<Class<? extends BaseSecretStoreProvider>> storeTypes = ConcurrentHashMap.newKeySet();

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
        return Collections.unmodifiableSet(storeTypes);
    }
}
