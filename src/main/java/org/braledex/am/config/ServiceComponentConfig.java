package org.braledex.am.config;

/**
 * Implemented by the configuration interfaces of service components, whose schemas the annotated service registry
 * can describe.
 */
public interface ServiceComponentConfig {
}
