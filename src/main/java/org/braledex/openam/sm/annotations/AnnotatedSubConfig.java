package org.braledex.openam.sm.annotations;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.ServiceConfigValidator;

/**
 * Holds details of a sub-config: a {@link SubConfig} method of a service or sub-config interface and the
 * interface it returns, with defaults applied.
 */
public class AnnotatedSubConfig implements AnnotatedConfig {

    private final String name;
    private final Class<?> type;
    private final SubConfig annotation;
    private final boolean collection;
    private final List<AnnotatedAttribute> attributes;
    private final List<AnnotatedSubConfig> subConfigs;

    /**
     * Constructor.
     *
     * @param name The name of the sub-config method, the name unless the annotation gives one.
     * @param type The sub-config interface.
     * @param annotation The sub-config annotation.
     * @param collection Whether the sub-config is a collection ({@code Multiple}).
     * @param attributes The attributes of the sub-config interface.
     * @param subConfigs The sub-configs of the sub-config interface.
     */
    AnnotatedSubConfig(String name, Class<?> type, SubConfig annotation, boolean collection,
            List<AnnotatedAttribute> attributes, List<AnnotatedSubConfig> subConfigs) {
        this.name = name;
        this.type = type;
        this.annotation = annotation;
        this.collection = collection;
        // These are read-only views, not copies; changes the caller later makes to the lists still
        // show through.
        this.attributes = Collections.unmodifiableList(attributes);
        this.subConfigs = Collections.unmodifiableList(subConfigs);
    }

    @Override
    public String getName() {
        // A null or empty annotation name falls back to the method name.
        return Strings.isNullOrEmpty(annotation.name()) ? name : annotation.name();
    }

    @Override
    public String getResourceName() {
        // This falls back to getName(), so an annotation name takes precedence over the method
        // name here as well.
        return Strings.isNullOrEmpty(annotation.resourceName()) ? getName() : annotation.resourceName();
    }

    /**
     * A sub-config has no description key of its own; like an attribute's i18n key, it is the name.
     */
    @Override
    public String getDescriptionKey() {
        return getName();
    }

    @Override
    public List<AnnotatedAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

    /**
     * Sub-configs have no validator of their own.
     */
    @Override
    public Optional<Class<? extends ServiceConfigValidator>> getValidator() {
        return Optional.empty();
    }

    @Override
    public boolean isHiddenFromConfigUi() {
        // Sub-configs are never hidden, so the schema always gives them their name as the i18n
        // key.
        return false;
    }

    @Override
    public List<AnnotatedSubConfig> getSubConfigs() {
        return subConfigs;
    }
}
