package org.braledex.openam.sm.annotations;

import java.lang.annotation.Annotation;

import org.braledex.openam.annotations.sm.Config;

/**
 * The {@link Config} of a sub-service: a public {@code @Config} interface nested in a service interface. The
 * sub-service is part of its parent's service, so it takes the parent's name, version, resource name, i18n file
 * and description key; its scope, collection, validator and visibility are its own.
 */
class ServiceConfigImpl implements Config {

    private final Config parent;
    private final Config child;

    /**
     * Constructor.
     *
     * @param parent The config of the enclosing service.
     * @param child The config of the nested sub-service.
     */
    ServiceConfigImpl(Config parent, Config child) {
        this.parent = parent;
        this.child = child;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Config.class;
    }

    @Override
    public String name() {
        // Name, version, resource name, i18n file and description key come from the parent, so the
        // sub-service's schema lands in the parent's service.
        return parent.name();
    }

    @Override
    public String version() {
        return parent.version();
    }

    @Override
    public String resourceName() {
        return parent.resourceName();
    }

    @Override
    public boolean collection() {
        // Collection, scope, validator and visibility describe the nested interface itself, so
        // they come from the child.
        return child.collection();
    }

    @Override
    public Scope scope() {
        return child.scope();
    }

    @Override
    public String i18nFile() {
        return parent.i18nFile();
    }

    @Override
    public String descriptionKey() {
        return parent.descriptionKey();
    }

    @Override
    public Class<?> validator() {
        return child.validator();
    }

    @Override
    public boolean hiddenFromConfigUi() {
        return child.hiddenFromConfigUi();
    }
}
