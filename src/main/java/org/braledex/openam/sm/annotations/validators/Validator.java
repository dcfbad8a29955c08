package org.braledex.openam.sm.annotations.validators;

import io.vavr.control.Either;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;

/**
 * Checks an annotated service or sub-config interface before it is described.
 */
public interface Validator {

    /**
     * Validates the interface.
     *
     * @param configInterface The interface.
     * @param configAnnotation The sub-config annotation (left) or the service config (right).
     * @throws IllegalArgumentException If the interface is not valid.
     */
    void validate(Class<?> configInterface, Either<SubConfig, Config> configAnnotation);
}
