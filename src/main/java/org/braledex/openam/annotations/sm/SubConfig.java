package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a service interface as a sub-configuration; the method returns a
 * {@link org.braledex.openam.sm.annotations.subconfigs.Singleton} or a
 * {@link org.braledex.openam.sm.annotations.subconfigs.Multiple} of the sub-config interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubConfig {

    /**
     * The name of the sub-config.
     *
     * @return The name, or empty for the method name.
     */
    String name() default "";

    /**
     * The name of the sub-config's resource.
     *
     * @return The resource name, or empty for the sub-config name.
     */
    String resourceName() default "";
}
