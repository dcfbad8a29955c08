package org.braledex.openam.sm.annotations;

import java.util.List;
import java.util.Optional;

import org.braledex.openam.sm.ServiceConfigValidator;

/**
 * The description of an annotated configuration interface, a service or a sub-config, with every default applied.
 */
public interface AnnotatedConfig {

    /**
     * The name of the configuration.
     *
     * @return The name.
     */
    String getName();

    /**
     * The name of the configuration's resource.
     *
     * @return The resource name.
     */
    String getResourceName();

    /**
     * The i18n key of the configuration's description.
     *
     * @return The key.
     */
    String getDescriptionKey();

    /**
     * The attributes, sorted by attribute name.
     *
     * @return The attributes.
     */
    List<AnnotatedAttribute> getAttributes();

    /**
     * The annotated interface.
     *
     * @return The interface.
     */
    Class<?> getType();

    /**
     * Whether the configuration is a collection of instances.
     *
     * @return {@code true} for a collection.
     */
    boolean isCollection();

    /**
     * The validator of the whole configuration.
     *
     * @return The validator class, if any.
     */
    Optional<Class<? extends ServiceConfigValidator>> getValidator();

    /**
     * Whether the configuration UI hides the configuration.
     *
     * @return {@code true} to hide it.
     */
    boolean isHiddenFromConfigUi();

    /**
     * The sub-configs, sorted by name.
     *
     * @return The sub-configs.
     */
    List<AnnotatedSubConfig> getSubConfigs();
}
