package org.braledex.openam.plugins;

import com.google.inject.AbstractModule;

/**
 * The binding of the plugin tools.
 */
public class PluginsGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Unscoped, so each injection gets a new PluginToolsImpl unless that class carries its own
        // scope.
        bind(PluginTools.class).to(PluginToolsImpl.class);
    }
}
