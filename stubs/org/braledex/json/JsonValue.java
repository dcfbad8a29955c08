/*
 * Stand-in for the maker's JSON library (no registry serves it): a JSON value held as plain Java objects
 * (Map, List, String, Number, Boolean or null).
 */
package org.braledex.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON value. A missing member reads as a null value, never as null.
 */
public final class JsonValue {

    private final Object object;

    private JsonValue(Object object) {
        this.object = object;
    }

    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    public Object getObject() {
        return object;
    }

    public boolean isNotNull() {
        return object != null;
    }

    /** The member with the key of an object. */
    public JsonValue get(String key) {
        return new JsonValue(object instanceof Map ? ((Map<?, ?>) object).get(key) : null);
    }

    public JsonValue get(JsonPointer pointer) {
        JsonValue value = this;
        for (String token : pointer.tokens()) {
            value = value.get(token);
        }
        return value;
    }

    /** The keys of an object, or none. */
    public Set<String> keys() {
        Set<String> keys = new LinkedHashSet<>();
        if (object instanceof Map) {
            ((Map<?, ?>) object).keySet().forEach(key -> keys.add(String.valueOf(key)));
        }
        return keys;
    }

    public String asString() {
        return (String) as(String.class);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) as(Map.class);
    }

    /** The object as a map whose values are all of the given type. */
    public <V> Map<String, V> asMap(Class<V> type) {
        Map<String, Object> map = asMap();
        if (map == null) {
            return null;
        }
        Map<String, V> typed = new LinkedHashMap<>();
        map.forEach((key, value) -> typed.put(key, type.cast(value)));
        return typed;
    }

    /** The array as a list whose elements are all of the given type. */
    public <E> List<E> asCollection(Class<E> type) {
        Collection<?> collection = (Collection<?>) as(Collection.class);
        if (collection == null) {
            return null;
        }
        List<E> typed = new ArrayList<>();
        collection.forEach(element -> typed.add(type.cast(element)));
        return typed;
    }

    private Object as(Class<?> type) {
        if (object != null && !type.isInstance(object)) {
            throw new IllegalStateException("Expecting a " + type.getSimpleName() + " but was " + object.getClass());
        }
        return object;
    }
}
