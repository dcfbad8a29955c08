package org.braledex.openam.sm.annotations.adapters;

import io.vavr.control.Either;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;

/**
 * Converts between the return type of an annotated attribute method and the string values that the service
 * configuration holds, and describes how such an attribute appears in the service schema.
 *
 * @param <T> The Java type adapted.
 */
public interface TypeAdapter<T> {

    /**
     * Whether this adapter handles the given return type.
     *
     * @param type The return type of an attribute method.
     * @return {@code true} if it does.
     */
    boolean isApplicable(Type type);

    /**
     * Converts configuration values to the attribute's Java value.
     *
     * @param type The return type of the attribute method.
     * @param realm The realm the configuration belongs to, if any.
     * @param values The string values.
     * @param annotation The attribute's annotation that names a {@link TypeAdapterClass}, if any.
     * @return The value, or an exception when the values cannot be converted.
     */
    Either<IllegalStateException, T> convertFromStrings(Type type, Optional<Realm> realm, Set<String> values,
            Optional<Annotation> annotation);

    /**
     * Converts an attribute's Java value to configuration values.
     *
     * @param type The return type of the attribute method.
     * @param value The value; {@code null} gives no values.
     * @param annotation The attribute's annotation that names a {@link TypeAdapterClass}, if any.
     * @return The string values.
     */
    Set<String> convertToStringsRaw(Type type, T value, Optional<Annotation> annotation);

    /**
     * The syntax of the attribute's values in the service schema.
     *
     * @param type The return type of the attribute method.
     * @return The syntax.
     */
    AttributeSyntax getSyntax(Type type);

    /**
     * The type of the attribute in the service schema.
     *
     * @param type The return type of the attribute method.
     * @return The attribute type.
     */
    AttributeType getType(Type type);

    /**
     * How the configuration UI shows the attribute, where the attribute type does not say.
     *
     * @param type The return type of the attribute method.
     * @return The UI type, if any.
     */
    default Optional<UiType> getUiType(Type type) {
        // By default there is no UI type. CollectionTypeAdapter overrides this to give
        // ORDERED_LIST for a List attribute, so its order is shown and kept.
        return Optional.empty();
    }

    /**
     * Adds what this adapter knows of the attribute to its schema, such as the values it can take.
     *
     * @param type The return type of the attribute method.
     * @param builder The attribute schema builder.
     * @param annotation The attribute's annotation that names a {@link TypeAdapterClass}, if any.
     */
    default void augmentAttributeSchema(Type type, AttributeSchemaBuilder builder, Optional<Annotation> annotation) {
    }
}
