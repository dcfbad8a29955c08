/*
 * Turns Set and List attribute types into element-by-element conversion by the first scalar
 * adapter that accepts the element type, so schema syntax, choices and value conversion all come
 * from that adapter. A list attribute is shown as an ordered list in the UI, and a collection of
 * choice elements becomes a multiple-choice attribute.
 */
package org.braledex.openam.sm.annotations.adapters;

import io.vavr.control.Either;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;

/**
 * Adapts {@code Set} and {@code List} attributes whose elements another adapter of this package handles, one
 * configuration value per element. A list keeps its order.
 */
@Singleton
public class CollectionTypeAdapter implements TypeAdapter<Collection<?>> {

    /**
     * elementAdapter checks these in this order and takes the first that applies, so the order
     * decides which adapter wins when two accept the same element type.
     */
    private final List<ScalarTypeAdapter<?>> elementAdapters;

    /**
     * Constructs the adapter over the element adapters.
     *
     * @param strings The string adapter.
     * @param numbers The number adapter.
     * @param booleans The boolean adapter.
     * @param enums The enum adapter.
     */
    @Inject
    public CollectionTypeAdapter(StringTypeAdapter strings, NumberTypeAdapter numbers, BooleanTypeAdapter booleans,
            EnumTypeAdapter enums) {
        this.elementAdapters = List.of(strings, numbers, booleans, enums);
    }

    @Override
    public boolean isApplicable(Type type) {
        // Only the raw types List and Set themselves qualify, not their subtypes or other
        // collections, and only when an element adapter exists; the orElseThrow calls below throw
        // for any type that fails this test.
        return type instanceof ParameterizedType
                && (isList(type) || ((ParameterizedType) type).getRawType() == Set.class)
                && elementAdapter(type).isPresent();
    }

    @Override
    public Either<IllegalStateException, Collection<?>> convertFromStrings(Type type, Optional<Realm> realm,
            Set<String> values, Optional<Annotation> annotation) {
        ScalarTypeAdapter<?> adapter = elementAdapter(type).orElseThrow();
        // Both keep the input order; the LinkedHashSet also merges strings that parse to equal
        // values, e.g. numbers "1" and "01" give one Integer 1.
        Collection<Object> result = isList(type) ? new ArrayList<>() : new LinkedHashSet<>();
        for (String value : values) {
            // Each string goes in as a one-element set so the scalar one-value rule applies; the
            // first failure is returned at once and the partial result is dropped.
            Either<IllegalStateException, ?> element = adapter.convertFromStrings(elementType(type), realm,
                    Collections.singleton(value), annotation);
            if (element.isLeft()) {
                return Either.left(element.getLeft());
            }
            result.add(element.get());
        }
        return Either.right(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> convertToStringsRaw(Type type, Collection<?> value, Optional<Annotation> annotation) {
        ScalarTypeAdapter<Object> adapter = (ScalarTypeAdapter<Object>) elementAdapter(type).orElseThrow();
        Set<String> strings = new LinkedHashSet<>();
        if (value != null) {
            value.forEach(element -> strings.addAll(adapter.convertToStringsRaw(elementType(type), element,
                    annotation)));
        }
        return strings;
    }

    @Override
    public AttributeSyntax getSyntax(Type type) {
        return elementAdapter(type).orElseThrow().getSyntax(elementType(type));
    }

    @Override
    public AttributeType getType(Type type) {
        // An enum element (SINGLE_CHOICE) gives MULTIPLE_CHOICE; string, number and boolean
        // elements (SINGLE) give LIST.
        return elementAdapter(type).orElseThrow().getType(elementType(type)) == AttributeType.SINGLE_CHOICE
                ? AttributeType.MULTIPLE_CHOICE : AttributeType.LIST;
    }

    @Override
    public Optional<UiType> getUiType(Type type) {
        return isList(type) ? Optional.of(UiType.ORDERED_LIST) : Optional.empty();
    }

    @Override
    public void augmentAttributeSchema(Type type, AttributeSchemaBuilder builder, Optional<Annotation> annotation) {
        elementAdapter(type).orElseThrow().augmentAttributeSchema(elementType(type), builder, annotation);
    }

    private static boolean isList(Type type) {
        return ((ParameterizedType) type).getRawType() == List.class;
    }

    private static Type elementType(Type type) {
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    private Optional<ScalarTypeAdapter<?>> elementAdapter(Type type) {
        // The element type is the first type argument, so a wildcard or type-variable argument
        // matches no adapter, since each adapter tests for concrete classes.
        return elementAdapters.stream().filter(a -> a.isApplicable(elementType(type))).findFirst();
    }
}
