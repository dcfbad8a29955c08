package org.braledex.am.config;

/**
 * Extended by service interfaces whose configuration is held per realm; the methods declared here need neither a
 * default nor a configuration annotation.
 */
public interface RealmConfiguration {
}
