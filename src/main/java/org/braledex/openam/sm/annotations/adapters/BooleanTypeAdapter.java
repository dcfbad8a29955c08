/*
 * Converts a single configuration value to a Boolean and back, with parsing strict enough that a
 * mistyped value fails instead of reading as false.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.lang.reflect.Type;

import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;

/**
 * Adapts {@code boolean} and {@code Boolean} attributes, held as {@code true} or {@code false}.
 */
@Singleton
public class BooleanTypeAdapter extends ScalarTypeAdapter<Boolean> {

    @Override
    public boolean isApplicable(Type type) {
        return type == boolean.class || type == Boolean.class;
    }

    @Override
    Boolean parse(Type type, String value) {
        // Boolean.valueOf maps any text other than true to false, so this check makes a value such
        // as yes an error, which the base class wraps as an IllegalStateException.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        return Boolean.valueOf(value);
    }

    @Override
    public AttributeSyntax getSyntax(Type type) {
        return AttributeSyntax.BOOLEAN;
    }
}
