package org.braledex.openam.sm.annotations.adapters;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Base of the adapters for types held as one string value.
 *
 * @param <T> The Java type adapted.
 */
abstract class ScalarTypeAdapter<T> implements TypeAdapter<T> {

    /**
     * Parses one configuration value.
     *
     * @param type The return type of the attribute method.
     * @param value The string value.
     * @return The Java value.
     */
    abstract T parse(Type type, String value);

    /**
     * Formats a Java value as a configuration value.
     *
     * @param value The Java value, not null.
     * @return The string value.
     */
    String format(T value) {
        // For the number, boolean and string adapters this gives text their parse reads back, e.g.
        // 42 as "42" and true as "true".
        return String.valueOf(value);
    }

    /**
     * No value gives {@code null}, or an error for a primitive type; more than one value is an error.
     */
    @Override
    public Either<IllegalStateException, T> convertFromStrings(Type type, Optional<Realm> realm, Set<String> values,
            Optional<Annotation> annotation) {
        // Several values for a one-value attribute are an error rather than picking one, since a
        // Set has no defined first element.
        if (values.size() > 1) {
            return Either.left(new IllegalStateException("Expected one value for " + type + ", got " + values));
        }
        if (values.isEmpty()) {
            // A primitive cannot hold null, so no value is an error for int but null for Integer.
            return type instanceof Class && ((Class<?>) type).isPrimitive()
                    ? Either.left(new IllegalStateException("No value for " + type))
                    : Either.right(null);
        }
        String value = values.iterator().next();
        // Any exception from parse, such as NumberFormatException, becomes the left with it as the
        // cause; nothing is thrown to the caller.
        return Try.of(() -> parse(type, value)).toEither()
                .mapLeft(e -> new IllegalStateException("Cannot convert '" + value + "' to " + type, e));
    }

    @Override
    public Set<String> convertToStringsRaw(Type type, T value, Optional<Annotation> annotation) {
        // null gives no values, which convertFromStrings reads back as null.
        return value == null ? Collections.emptySet() : Collections.singleton(format(value));
    }

    @Override
    public AttributeType getType(Type type) {
        return AttributeType.SINGLE;
    }
}
