package org.braledex.openam.secrets.config;

import java.util.Set;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;

/**
 * The global settings of secrets: the secret store types that can be configured.
 */
@Config(scope = Config.Scope.GLOBAL)
public interface GlobalSecrets {

    /**
     * The names of the secret store types.
     *
     * @return the names.
     */
    @Attribute(order = 100)
    Set<String> storeTypes();
}
