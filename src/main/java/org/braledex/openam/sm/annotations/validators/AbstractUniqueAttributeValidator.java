package org.braledex.openam.sm.annotations.validators;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.braledex.openam.sm.annotations.AnnotatedServiceMethodUtils;

/**
 * An abstract class for validating multiple {@link org.braledex.openam.annotations.sm.Attribute}
 * annotations using a grouping function and ensuring a particular property is unique.
 * @param <T> The type of the field being tested for uniqueness.
 */
abstract class AbstractUniqueAttributeValidator<T> extends AbstractUniqueValidator<T> {

    /**
     * Constructor.
     * @param grouping A function for grouping attributes.
     * @param type A name representing the type for the error message.
     */
    AbstractUniqueAttributeValidator(Function<Method, T> grouping, String type) {
        // Only methods passing AnnotatedServiceMethodUtils::isAttribute are grouped, so other
        // annotated methods never count toward a clash.
        super(AnnotatedServiceMethodUtils::isAttribute, grouping, type);
    }

    /**
     * Constructor.
     * @param grouping A function for grouping attributes.
     * @param type A name representing the type for the error message.
     * @param ignore An identifier for an object that we want to ignore.
     */
    AbstractUniqueAttributeValidator(Function<Method, T> grouping, String type, T ignore) {
        // The ignore key is removed after grouping, so any number of attributes may share that
        // value without failing.
        super(AnnotatedServiceMethodUtils::isAttribute, grouping, type, ignore);
    }
}
