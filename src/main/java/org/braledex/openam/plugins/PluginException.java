package org.braledex.openam.plugins;

/**
 * Signifies that a plugin could not install, upgrade or start one of its parts.
 */
public class PluginException extends Exception {

    /**
     * Constructs an exception with a message and cause.
     *
     * @param message the message.
     * @param cause the cause.
     */
    public PluginException(String message, Throwable cause) {
        // This is checked, so callers of PluginTools must handle it or declare it.
        super(message, cause);
    }
}
