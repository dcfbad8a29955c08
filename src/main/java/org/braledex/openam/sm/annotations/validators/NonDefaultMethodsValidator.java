/*
 * Rejects a config interface when any of its public methods is neither default nor annotated with
 * Attribute, Id or SubConfig. Methods declared by the four listed base configuration interfaces
 * are exempt. The first offender found stops validation with an IllegalArgumentException.
 */
package org.braledex.openam.sm.annotations.validators;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

import org.braledex.am.config.GlobalConfiguration;
import org.braledex.am.config.IdentityConfiguration;
import org.braledex.am.config.ListenableConfig;
import org.braledex.am.config.RealmConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;

/**
 * Validates that all methods of the interface are either marked default or have a known config annotation.
 */
@Singleton
public class NonDefaultMethodsValidator implements Validator {

    /**
     * Matched against a method's exact declaring class, so a subinterface that redeclares one of
     * these methods gets no exemption.
     */
    private static final List<Class<?>> SERVICE_CONFIGURATION_INTERFACES = Arrays.asList(
            GlobalConfiguration.class,
            RealmConfiguration.class,
            IdentityConfiguration.class,
            ListenableConfig.class
    );

    @Override
    public void validate(Class<?> configInterface, Either<SubConfig, Config> configAnnotation) {
        // getMethods also returns public methods inherited from extended interfaces, so those are
        // checked too.
        Arrays.stream(configInterface.getMethods())
                .filter(m -> !m.isAnnotationPresent(Attribute.class))
                .filter(m -> !m.isAnnotationPresent(Id.class))
                .filter(m -> !m.isAnnotationPresent(SubConfig.class))
                .filter(m -> !m.isDefault())
                .filter(m -> !SERVICE_CONFIGURATION_INTERFACES.contains(m.getDeclaringClass()))
                .findAny()
                .ifPresent(m -> {
                    // findAny may pick any offender, so only one name is reported when several
                    // methods fail.
                    throw new IllegalArgumentException("Method '" + m.getName() + "' must be either default " +
                            "or annotated with " + Attribute.class + ", " + Id.class + " or " + SubConfig.class);
                });
    }
}
