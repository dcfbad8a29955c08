package org.braledex.openam.sm;

/**
 * Implemented by the classes that a service names as its {@code validator}, to check the service's whole
 * configuration.
 */
public interface ServiceConfigValidator {
}
