/*
 * Converts an enum attribute to and from its constant's exact name, and offers every constant as
 * one of the attribute's choices.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;

import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts enum attributes, held as the constant's name; the constants are the attribute's choices.
 */
@Singleton
public class EnumTypeAdapter extends ScalarTypeAdapter<Enum<?>> {

    @Override
    public boolean isApplicable(Type type) {
        return type instanceof Class && ((Class<?>) type).isEnum();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    Enum<?> parse(Type type, String value) {
        // Enum.valueOf is case-sensitive and throws for an unknown name, which the base class
        // turns into an IllegalStateException.
        return Enum.valueOf((Class) type, value);
    }

    @Override
    String format(Enum<?> value) {
        return value.name();
    }

    @Override
    public AttributeSyntax getSyntax(Type type) {
        return AttributeSyntax.STRING;
    }

    @Override
    public AttributeType getType(Type type) {
        return AttributeType.SINGLE_CHOICE;
    }

    @Override
    public void augmentAttributeSchema(Type type, AttributeSchemaBuilder builder, Optional<Annotation> annotation) {
        for (Object constant : ((Class<?>) type).getEnumConstants()) {
            String name = ((Enum<?>) constant).name();
            // The name serves as both the value and the label's i18n key, in declaration order.
            builder.choiceValue(name, name);
        }
    }
}
