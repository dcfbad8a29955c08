package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as the description of a configuration service. Empty strings mean "use the default" (the
 * simple interface name for the name, the name for the resource name, the interface name for the i18n file).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    /**
     * The name of the service.
     *
     * @return The service name, or empty for the simple name of the interface.
     */
    String name() default "";

    /**
     * The version of the service schema.
     *
     * @return The version.
     */
    String version() default "1.0";

    /**
     * The name of the service's resource.
     *
     * @return The resource name, or empty for the service name.
     */
    String resourceName() default "";

    /**
     * Whether the service holds a collection of instances rather than one.
     *
     * @return {@code true} for a collection.
     */
    boolean collection() default false;

    /**
     * Where the service's configuration lives.
     *
     * @return The scope.
     */
    Scope scope() default Scope.REALM;

    /**
     * The i18n resource file of the service.
     *
     * @return The file, or empty for the fully qualified interface name.
     */
    String i18nFile() default "";

    /**
     * The i18n key of the service description.
     *
     * @return The key, or empty for none.
     */
    String descriptionKey() default "";

    /**
     * The {@link org.braledex.openam.sm.ServiceConfigValidator} class of the service.
     *
     * @return The validator class, or {@code Void.class} for none.
     */
    Class<?> validator() default Void.class;

    /**
     * Whether the configuration UI hides the service.
     *
     * @return {@code true} to hide it.
     */
    boolean hiddenFromConfigUi() default false;

    /**
     * The levels at which a service's configuration can be held.
     */
    enum Scope {
        /** Configuration per realm. */
        REALM,
        /** One global configuration. */
        GLOBAL,
        /** Both global and per realm configuration. */
        REALM_AND_GLOBAL,
        /** Configuration per identity. */
        IDENTITY,
        /** A service made of nested {@code @Config} sub-services. */
        SERVICE
    }
}
