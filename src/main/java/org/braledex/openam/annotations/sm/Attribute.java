package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a service interface as a configuration attribute; a default method gives the default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    /**
     * The name of the attribute.
     *
     * @return The name, or empty for the method name.
     */
    String name() default "";

    /**
     * The name of the attribute's resource.
     *
     * @return The resource name, or empty for the attribute name.
     */
    String resourceName() default "";

    /**
     * The i18n key of the attribute.
     *
     * @return The key, or empty for the attribute name.
     */
    String i18nKey() default "";

    /**
     * The position of the attribute in the service schema; no two attributes of an interface share one.
     *
     * @return The order, or -1 for none.
     */
    int order() default -1;

    /**
     * The validator classes of the attribute.
     *
     * @return The validators.
     */
    Class<?>[] validators() default {};

    /**
     * Whether the attribute must have a value.
     *
     * @return {@code true} if a value is required.
     */
    boolean requiredValue() default false;

    /**
     * A concrete {@link org.braledex.am.config.ChoiceValues} class giving the allowed values.
     *
     * @return The class, or {@code Void.class} for none.
     */
    Class<?> choiceValuesClass() default Void.class;

    /**
     * The minimum length of a value.
     *
     * @return The minimum length.
     */
    int minLength() default 0;

    /**
     * Whether the configuration UI hides the attribute.
     *
     * @return {@code true} to hide it.
     */
    boolean hiddenFromConfigUi() default false;
}
