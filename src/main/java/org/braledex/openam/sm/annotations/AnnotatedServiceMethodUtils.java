package org.braledex.openam.sm.annotations;

import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Optional;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.annotations.adapters.NumberRange;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.braledex.util.Pair;

/**
 * Handy methods for working with service interface methods.
 */
public final class AnnotatedServiceMethodUtils {

    private static final Type SINGLETON_GENERIC_TYPE;

    static {
        try {
            // The generic return types of get are the type variables that getSubConfigType
            // resolves against the method's declared return type.
            SINGLETON_GENERIC_TYPE = Singleton.class.getMethod("get").getGenericReturnType();
        } catch (NoSuchMethodException e) {
            // Failing in the static initialiser makes the whole class unusable, not just the
            // sub-config methods.
            throw new IllegalStateException("Apparently Singleton is missing the 'get' method!", e);
        }
    }

    private static final Type MULTIPLE_GENERIC_TYPE;

    static {
        try {
            MULTIPLE_GENERIC_TYPE = Multiple.class.getMethod("get", String.class).getGenericReturnType();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Apparently Multiple is missing the 'get' method!", e);
        }
    }

    private AnnotatedServiceMethodUtils() {}

    /**
     * Check if the method is annotated to be an attribute.
     * @param m   The method to check.
     * @return {@code true} if the method is annotated.
     */
    public static boolean isAttribute(Method m) {
        return m.isAnnotationPresent(Attribute.class);
    }

    /**
     * Check if the method is annotated to be an ID.
     * @param m   The method to check.
     * @return {@code true} if the method is annotated.
     */
    public static boolean isId(Method m) {
        return m.isAnnotationPresent(Id.class);
    }

    /**
     * Check if the method is annotated to be a SubConfig.
     * @param m   The method to check.
     * @return {@code true} if the method is annotated.
     */
    public static boolean isSubConfig(Method m) {
        return m.isAnnotationPresent(SubConfig.class);
    }

    /**
     * Get the name of the attribute the method represents. If a name is not provided, then the method
     * name is used.
     *
     * @param m  The method to get the attribute name.
     * @return  The name of the attribute.
     */
    public static String getAttributeName(Method m) {
        String overrideName = m.getAnnotation(Attribute.class).name();
        // An empty name falls back to the method name.
        return Strings.isNullOrEmpty(overrideName) ? m.getName() : overrideName;
    }

    /**
     * Get the name of the attribute's resource key.  If a name is not provided, then the attribute
     * name is used.
     *
     * @param m  The method to get the attribute name.
     * @return  The name of the attribute resource.
     */
    public static String getResourceName(Method m) {
        String overrideName = m.getAnnotation(Attribute.class).resourceName();
        // Falls back to the attribute name, which itself may already fall back to the method name.
        return Strings.isNullOrEmpty(overrideName) ? getAttributeName(m) : overrideName;
    }

    /**
     * Get the i18n key of the attribute the method represents. If a key is not provided, then the attribute
     * name is used.
     *
     * @param m  The method to get the attribute name.
     * @return  The i18n key of the attribute.
     */
    public static String getAttributeI18nKey(Method m) {
        String overrideKey = m.getAnnotation(Attribute.class).i18nKey();
        return Strings.isNullOrEmpty(overrideKey) ? getAttributeName(m) : overrideKey;
    }

    /**
     * Get the name of the sub-config that the method represents. If a name is not provided, then the method
     * name is used.
     *
     * @param m  The method to get the sub-config name.
     * @return  The name of the sub-config.
     */
    public static String getSubConfigName(Method m) {
        String overrideName = m.getAnnotation(SubConfig.class).name();
        return Strings.isNullOrEmpty(overrideName) ? m.getName() : overrideName;
    }

    /**
     * Get the name of the sub-config resource of the method. If a name is not provided, then the sub-config
     * name is used.
     *
     * @param m  The method to get the sub-config name.
     * @return  The name of the sub-config resource.
     */
    public static String getSubConfigResourceName(Method m) {
        String overrideName = m.getAnnotation(SubConfig.class).resourceName();
        return Strings.isNullOrEmpty(overrideName) ? getSubConfigName(m) : overrideName;
    }

    /**
     * Get the type of a sub-config.
     *
     * @param m  The method returning the sub-config.
     * @return  The type of the return value of the method.
     */
    public static Class<?> getSubConfigType(Method m) {
        Type genericArgument;
        if (m.getReturnType().equals(Multiple.class)) {
            genericArgument = MULTIPLE_GENERIC_TYPE;
        } else if (m.getReturnType().equals(Singleton.class)) {
            genericArgument = SINGLETON_GENERIC_TYPE;
        } else {
            throw new IllegalArgumentException(
                    "Method should return Multiple or Singleton if it is for a SubConfig");
        }
        // Resolves the type variable against the declared return type, so Multiple<Foo> gives Foo.
        return TypeToken.of(m.getGenericReturnType()).resolveType(genericArgument).getRawType();
    }

    /**
     * Returns an example value of a given Attribute / Sub-Service if provided.
     *
     * @param method The method of the interface.
     * @return An example value or an empty string
     */
    public static String getExampleValue(Method method) {
        // An absent annotation gives an empty string, never null.
        String exampleValue = "";
        if (method.isAnnotationPresent(ExampleValue.class)) {
            exampleValue = method.getAnnotation(ExampleValue.class).value();
        }
        return exampleValue;
    }

    /**
     * Returns {@link Pair}<{@link Integer}, {@link Integer}> containing range start/end for valid values
     * @param method The method of the interface.
     * @return numberRange range start/end for a given attribute
     */
    public static Optional<Pair<Integer, Integer>> getNumberRange(Method method) {
        Optional<Pair<Integer, Integer>> numberRange = Optional.empty();
        if (method.isAnnotationPresent(NumberRange.class)) {
            NumberRange numberRangeAnnotation = method.getAnnotation(NumberRange.class);
            // Start and end are copied as given; no check is made here that start is at most end.
            numberRange = Optional.of(Pair.of(numberRangeAnnotation.rangeStart(), numberRangeAnnotation.rangeEnd()));
        }
        return numberRange;
    }
}
