package org.braledex.openam.sm.annotations.validators;

import io.vavr.control.Either;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.AnnotatedServiceMethodUtils;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.util.Pair;

/**
 * Validates the return type of the SubConfig type to ensure it is either a Singleton or Multiple and then validates
 * the interfaces of those sub-configs.
 */
@Singleton
public class SubConfigReturnTypeValidator implements Validator {

    /**
     * A Provider is taken instead of the composite itself, since the composite contains this
     * validator and injecting it directly would be circular.
     */
    private final Provider<CompositeValidator> allValidators;

    /**
     * Constructs a new instance of the SubConfigReturnTypeValidator.
     * @param allValidators A provider for all validators.
     */
    @Inject
    public SubConfigReturnTypeValidator(Provider<CompositeValidator> allValidators) {
        this.allValidators = allValidators;
    }

    /**
     * Return types are checked first, so the recursive pass only runs once every sub-config method
     * returns Multiple or Singleton.
     */
    @Override
    public void validate(Class<?> configInterface, Either<SubConfig, Config> configAnnotation) {
        // Validate the return types
        Arrays.stream(configInterface.getMethods())
                .filter(m -> m.isAnnotationPresent(SubConfig.class))
                .filter(m -> !m.getReturnType().equals(Multiple.class) &&
                        !m.getReturnType().equals(org.braledex.openam.sm.annotations.subconfigs.Singleton.class))
                .findAny()
                .ifPresent(m -> {
                    throw new IllegalArgumentException("Method '" + m.getName() + "' annotated with " + SubConfig.class +
                            " must return " + Multiple.class + " or " +
                            org.braledex.openam.sm.annotations.subconfigs.Singleton.class);
                });

        // Now validate the sub config interfaces
        Arrays.stream(configInterface.getMethods())
                .filter(m -> m.isAnnotationPresent(SubConfig.class))
                .map(m -> Pair.of(m, AnnotatedServiceMethodUtils.getSubConfigType(m)))
                .forEach(methodAndType ->
                        allValidators.get().validate(methodAndType.getSecond(),
                                Either.left(methodAndType.getFirst().getAnnotation(SubConfig.class)))
        );

    }
}
