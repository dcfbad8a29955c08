package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as the description of an identity repository type, kept as a sub-schema of the identity
 * repository service rather than as a service of its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IdRepoConfig {

    /**
     * The name of the identity repository type.
     *
     * @return The name, or empty for the simple name of the interface.
     */
    String name() default "";

    /**
     * The name of the type's resource.
     *
     * @return The resource name, or empty for the name.
     */
    String resourceName() default "";

    /**
     * The i18n resource file of the type.
     *
     * @return The file, or empty for the fully qualified interface name.
     */
    String i18nFile() default "";

    /**
     * The i18n key of the type description.
     *
     * @return The key, or empty for none.
     */
    String descriptionKey() default "";

    /**
     * Whether the configuration UI hides the type.
     *
     * @return {@code true} to hide it.
     */
    boolean hiddenFromConfigUi() default false;
}
