package org.braledex.am.config;

/**
 * Told when configuration changes.
 */
public interface Listener {

    /**
     * Called after the configuration changed.
     */
    void notifyChanges();
}
