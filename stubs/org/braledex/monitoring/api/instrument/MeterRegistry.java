/*
 * Stand-in for the maker's monitoring library (no registry serves it): a meter registry, handed to
 * Micrometer's in-memory registry.
 */
package org.braledex.monitoring.api.instrument;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

/**
 * Holds the program's meters in memory.
 */
public class MeterRegistry extends SimpleMeterRegistry {
}
