package org.braledex.am.config;

/**
 * Extended by service interfaces whose changes can be listened to; the methods declared here need neither a
 * default nor a configuration annotation.
 */
public interface ListenableConfig {
}
