package org.braledex.openam.sm.annotations;

import io.vavr.control.Either;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.braledex.am.config.Dynamic;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.adapters.AttributeSchemaBuilder;
import org.braledex.openam.sm.annotations.adapters.TypeAdapter;
import org.braledex.openam.sm.annotations.adapters.TypeAdapterClass;
import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;
import org.braledex.util.Pair;

/**
 * Holds details of the service attribute coming from the interface and it's annotations. Any defaults have been
 * applied so the methods on this object can be used directly.
 */
final class AnnotatedAttribute {
    /** The type of the attribute, as returned from calling the method. */
    final Type returnType;
    /** The name of the Java method used to access the attribute */
    final String methodName;
    /** The name of the attribute in the service configuration */
    final String attributeName;
    /** The name of the attribute's resource bundle value */
    final String resourceName;
    /** The i18n key for this attribute */
    final String i18nKey;
    /** The type adapter used to convert between the attribute representation and strings */
    final TypeAdapter<?> typeAdapter;
    /** The default values for the attribute, converted to strings */
    final Set<String> defaultValues;
    /** The order of the attribute in the service schema */
    final int order;
    /** The validator classes for the attribute. */
    final Set<Class<?>> validators;
    /** The ChoiceValues implementation class, if set. */
    final Class<?> choiceValues;
    /** An example value for the attribute **/
    final String exampleValue;
    /**
     * The minimum length taken from the attribute annotation; passed through unchanged, so no
     * check is made here that it is non-negative.
     */
    final int minLength;
    /** Range of possible values **/
    final Optional<Pair<Integer, Integer>> numberRange;
    /** Whether attribute is hidden in the config UI */
    final boolean hiddenFromConfigUi;
    /** Annotations defined on this attribute */
    private final Annotation[] annotations;

    /**
     * Constructor.
     *
     * @param returnType  The type of the attribute, as returned from calling the method.
     * @param methodName The name of the method used to reference the attribute.
     * @param attributeName The name of the attribute.
     * @param resourceName The name of the attributes resource.
     * @param i18nKey The i18n key for this attribute
     * @param typeAdapter The type adapter for the attribute.
     * @param defaultValues The string conversion of the default values from the attribute.
     * @param order  The order of the attribute.
     * @param validators  The validator classes for the attribute.
     * @param annotations Any attribute annotations.
     * @param choiceValues The ChoiceValues implementation class, if set
     * @param minLength  The minimum length for a the attribute
     * @param exampleValue  An example value for the attribute
     * @param numberRange The range of values for the attribute
     */
    AnnotatedAttribute(Type returnType,
                              String methodName,
                              String attributeName,
                              String resourceName,
                              String i18nKey,
                              TypeAdapter<?> typeAdapter,
                              Set<String> defaultValues,
                              int order,
                              Set<Class<?>> validators,
                              Annotation[] annotations,
                              Class<?> choiceValues,
                              int minLength,
                              String exampleValue,
                              Optional<Pair<Integer, Integer>> numberRange,
                              boolean hiddenFromConfigUi) {
        this.returnType = returnType;
        this.methodName = methodName;
        this.attributeName = attributeName;
        this.resourceName = resourceName;
        this.i18nKey = i18nKey;
        this.typeAdapter = typeAdapter;
        this.defaultValues = defaultValues;
        this.order = order;
        this.validators  = validators;
        // The array is kept as given, not copied, so the annotation lookups below see whatever the
        // caller's array holds later.
        this.annotations = annotations;
        this.choiceValues = choiceValues;
        this.minLength = minLength;
        this.exampleValue = exampleValue;
        this.numberRange = numberRange;
        this.hiddenFromConfigUi = hiddenFromConfigUi;
    }

    /**
     * Convert the set of attribute values into the correct representation for the method's return type.
     *
     * @param realm The realm relative to which the conversion is being performed.
     * @param values The list of values to convert.
     * @return Either the converted values, or an IllegalStateException if the conversion cannot take place.
     */
    Either<IllegalStateException, ?> convertFromString(Optional<Realm> realm, Set<String> values) {
        // The same adapter annotation found by getTypeAdapterAnnotation is passed on, so the
        // adapter can read per-attribute settings while converting; a failed conversion comes back
        // as the left value rather than being thrown.
        return typeAdapter.convertFromStrings(returnType, realm, values, getTypeAdapterAnnotation());
    }

    /**
     * Get the syntax of the attribute.
     *
     * @return The syntax of the attribute.
     */
    AttributeSyntax getSyntax() {
        // Syntax, type and UI type are all derived from the declared return type, so two
        // attributes sharing an adapter but with different generic types can report different
        // values.
        return typeAdapter.getSyntax(returnType);
    }

    /**
     * Get the type of the attribute.
     *
     * @return The type of the attribute.
     */
    AttributeType getType() {
        return typeAdapter.getType(returnType);
    }

    /**
     * Get the ui type of the attribute (if there is one).
     *
     * @return The UI type of the attribute.
     */
    Optional<UiType> getUiType() {
        return typeAdapter.getUiType(returnType);
    }

    /**
     * Allows the attribute schema builder to be augmented with additional attribute details from the type adapter.
     *
     * @param attributeSchemaBuilder The builder to augment.
     */
    void augmentAttributeSchema(AttributeSchemaBuilder attributeSchemaBuilder) {
        // Passes the adapter annotation so that the adapter can add annotation-driven details,
        // such as limits, to the schema.
        typeAdapter.augmentAttributeSchema(returnType, attributeSchemaBuilder, getTypeAdapterAnnotation());
    }

    /**
     * Gets the {@link TypeAdapter} annotation for the attribute, if present.
     *
     * @return The annotation instance annotated with {@link TypeAdapterClass}.
     */
    Optional<Annotation> getTypeAdapterAnnotation() {
        // Any annotation whose own type is meta-annotated with TypeAdapterClass counts; if several
        // are present, findAny gives no promise which one is returned.
        return Arrays.stream(annotations)
                     .filter(a -> a.annotationType().isAnnotationPresent(TypeAdapterClass.class))
                     .findAny();
    }

    /**
     * Gets the {@link Dynamic} annotation for the attribute, if present.
     *
     * @return The dynamic annotation instance.
     */
    Optional<Dynamic> getDynamicAnnotation() {
        // Matches the exact Dynamic type only, and casts after the filter so the cast cannot fail.
        return Arrays.stream(annotations)
                     .filter(a -> a.annotationType().equals(Dynamic.class))
                     .map(d -> (Dynamic) d)
                     .findAny();
    }

    /**
     * Used as the sort key when the factory orders attributes.
     */
    String getAttributeName() {
        return attributeName;
    }

}
