package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the range of valid values of a numeric attribute, both ends included.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NumberRange {

    /**
     * The lowest valid value.
     *
     * @return The start of the range.
     */
    int rangeStart();

    /**
     * The highest valid value.
     *
     * @return The end of the range.
     */
    int rangeEnd();
}
