package org.braledex.openam.sm.annotations.validators;

import io.vavr.control.Either;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;

/**
 * Runs every validator of this package in turn; the first to fail stops the validation.
 */
@Singleton
public class CompositeValidator implements Validator {

    private final List<Validator> validators;

    /**
     * Constructor.
     *
     * @param nonDefaultMethods Checks that every method is default or annotated.
     * @param attributeOrder Checks that no two attributes share an order.
     * @param subConfigReturnType Checks the sub-config return types and the sub-config interfaces.
     */
    @Inject
    public CompositeValidator(NonDefaultMethodsValidator nonDefaultMethods,
            AttributeOrderConflictValidator attributeOrder, SubConfigReturnTypeValidator subConfigReturnType) {
        // The list order is the order the checks run. A later validator runs only after the
        // earlier ones have passed on the same interface.
        this.validators = List.of(nonDefaultMethods, attributeOrder, subConfigReturnType);
    }

    @Override
    public void validate(Class<?> configInterface, Either<SubConfig, Config> configAnnotation) {
        // The first IllegalArgumentException thrown propagates at once and skips the remaining
        // validators.
        validators.forEach(v -> v.validate(configInterface, configAnnotation));
    }
}
