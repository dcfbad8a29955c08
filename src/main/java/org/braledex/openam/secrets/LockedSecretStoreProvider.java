package org.braledex.openam.secrets;

/**
 * A secret store type whose store must be unlocked before use.
 */
public interface LockedSecretStoreProvider extends BaseSecretStoreProvider {
}
