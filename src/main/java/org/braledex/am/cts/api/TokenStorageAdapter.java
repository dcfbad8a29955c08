package org.braledex.am.cts.api;

/**
 * The storage that data-layer tasks run their operations against.
 */
public interface TokenStorageAdapter {
}
