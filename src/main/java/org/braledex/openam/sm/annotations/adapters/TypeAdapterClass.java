package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on an annotation type: an attribute method carrying that annotation is converted by the named adapter,
 * taken from the injector, instead of the adapter found from its return type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TypeAdapterClass {

    /**
     * The adapter class.
     *
     * @return The adapter class.
     */
    Class<? extends TypeAdapter<?>> value();
}
