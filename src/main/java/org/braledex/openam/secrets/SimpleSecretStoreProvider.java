package org.braledex.openam.secrets;

/**
 * A secret store type whose store is always open.
 */
public interface SimpleSecretStoreProvider extends BaseSecretStoreProvider {
}
