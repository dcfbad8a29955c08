package org.braledex.openam.sm.annotations.validators;

import io.vavr.control.Either;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;

/**
 * An abstract class for validating multiple annotations using a grouping function and ensuring a particular property is unique.
 * @param <T> The type of the field being tested for uniqueness.
 */
class AbstractUniqueValidator<T> implements Validator {

    protected final Function<Method, T> grouping;
    protected final String type;
    private final T ignore;
    private final Predicate<Method> isAnnotationType;

    /**
     * Simple constructor.
     * @param isAnnotationType A predicate used for filter the methods for the correct annotation.
     * @param grouping is a function used for grouping the annotations
     * @param type is used for error handling.
     */
    AbstractUniqueValidator(Predicate<Method> isAnnotationType, Function<Method, T> grouping, String type) {
        this(isAnnotationType, grouping, type, null);
    }

    /**
     * Constructor with an ignore property.
     * @param isAnnotationType A predicate used for filter the methods for the correct annotation.
     * @param grouping Is a function used for grouping the annotations
     * @param type Is used for error handling.
     * @param ignore Is used to remove methods that are named with a ignore property.
     */
    AbstractUniqueValidator(Predicate<Method> isAnnotationType, Function<Method, T> grouping, String type, T ignore) {
        this.isAnnotationType = isAnnotationType;
        this.grouping = grouping;
        this.type = type;
        this.ignore = ignore;
    }

    @Override
    public final void validate(final Class<?> configInterface, Either<SubConfig, Config> configAnnotation) {
        // getMethods returns public methods, inherited ones included, so a clash between an
        // interface and its super-interface is also reported.
        final Map<T, List<Method>> groupedAttributes = Arrays.stream(configInterface.getMethods())
                .filter(isAnnotationType)
                .collect(Collectors.groupingBy(grouping));

        // A null ignore means every group is checked; the null check avoids removing a null
        // grouping key.
        if (ignore != null) {
            groupedAttributes.remove(ignore);
        }

        // Only the first group found with two or more methods is reported, and which one is not
        // fixed, since groupingBy gives no key order.
        groupedAttributes.values().stream()
                .filter(l -> l.size() > 1)
                .findAny()
                .ifPresent(m -> {
                    // Example: methods a and b both with order 3 give "Methods a, b share the same
                    // order".
                    final String methodNames = m.stream().map(Method::getName).collect(Collectors.joining(", "));
                    throw new IllegalArgumentException("Methods " + methodNames + " share the same " + type);
                });

    }
}
