package org.braledex.am.config;

/**
 * The listener through which callers are told that a service's configuration has changed.
 */
public interface Listener {

    /**
     * Called after the configuration changed.
     */
    void notifyChanges();
}
