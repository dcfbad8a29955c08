package org.braledex.openam.sm.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.adapters.TypeAdapter;

/**
 * Builds the service configuration attributes of an instance of an annotated service interface: each attribute
 * method's value, converted to strings by the attribute's type adapter.
 */
@Singleton
public class ConfigBuilder {

    /**
     * Builds the attributes of an instance.
     *
     * @param service The annotated service that the instance implements.
     * @param instance The instance.
     * @param <T> The service interface.
     * @return The attribute values by attribute name; a {@code null} value gives an empty set.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Map<String, Set<String>> build(AnnotatedService<T> service, T instance) {
        // Insertion order keeps the attributes in the order the service lists them, which is
        // sorted by attribute name.
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (AnnotatedAttribute attribute : service.getAttributes()) {
            Object value;
            try {
                // getMethod finds only public methods with no parameters, so attribute methods
                // must take none.
                Method method = service.getType().getMethod(attribute.methodName);
                // Without this, invoking a method of an interface that is not accessible from this
                // package would throw IllegalAccessException.
                method.setAccessible(true);
                value = method.invoke(instance);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("Attribute method '" + attribute.methodName + "' threw an exception",
                        e.getTargetException());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // The adapter's type parameter is unknown here, so the raw type is used to pass the
            // value through.
            attributes.put(attribute.attributeName, ((TypeAdapter) attribute.typeAdapter)
                    .convertToStringsRaw(attribute.returnType, value, attribute.getTypeAdapterAnnotation()));
        }
        return attributes;
    }
}
