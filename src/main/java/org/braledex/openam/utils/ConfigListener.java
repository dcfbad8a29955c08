package org.braledex.openam.utils;

/**
 * Told when a configuration it listens to has changed.
 */
@FunctionalInterface
public interface ConfigListener {

    /**
     * Called after the configuration changed; the listener reads the new values itself.
     */
    void configChanged();
}
