package org.braledex.am.config;

/**
 * The listener through which callers are told that a service's configuration has changed.
 */
public interface Listener {

    /**
     * Adds a callback, run each time the service's configuration changes.
     *
     * @param callback the callback.
     */
    void onConfigurationChange(Runnable callback);
}
