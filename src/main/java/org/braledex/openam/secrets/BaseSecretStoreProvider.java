package org.braledex.openam.secrets;

/**
 * A type of secret store that a plugin provides; its configuration is an annotated service.
 */
public interface BaseSecretStoreProvider {
}
