package org.braledex.openam.sm.annotations.validators;

import javax.inject.Singleton;

import org.braledex.openam.annotations.sm.Attribute;

/**
 * Validates a service configuration by ensuring that attribute order's are not duplicated.
 */
@Singleton
public class AttributeOrderConflictValidator extends AbstractUniqueAttributeValidator<Integer> {

    /**
     * Constructor which will ignore any attributes that have an order of -1.
     */
    public AttributeOrderConflictValidator() {
        // An order of -1 marks an attribute with no explicit order, so many such attributes may
        // coexist.
        super(m -> m.getAnnotation(Attribute.class).order(), "order", -1);
    }
}
