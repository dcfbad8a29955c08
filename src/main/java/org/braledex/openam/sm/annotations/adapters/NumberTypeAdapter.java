/*
 * Converts int, long and double attributes, boxed or not, with a parser looked up by the exact
 * return type.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;

/**
 * Adapts {@code int}, {@code long} and {@code double} attributes and their boxed types.
 */
@Singleton
public class NumberTypeAdapter extends ScalarTypeAdapter<Number> {

    private static final Map<Type, Function<String, Number>> PARSERS = Map.of(
            int.class, Integer::valueOf, Integer.class, Integer::valueOf,
            long.class, Long::valueOf, Long.class, Long::valueOf,
            double.class, Double::valueOf, Double.class, Double::valueOf);

    @Override
    public boolean isApplicable(Type type) {
        return PARSERS.containsKey(type);
    }

    @Override
    Number parse(Type type, String value) {
        // Whitespace is trimmed first, since Integer.valueOf(" 42") would otherwise throw;
        // out-of-range text, e.g. 3000000000 for an int, still throws NumberFormatException and is
        // reported as a conversion error.
        return PARSERS.get(type).apply(value.trim());
    }

    @Override
    public AttributeSyntax getSyntax(Type type) {
        return type == double.class || type == Double.class ? AttributeSyntax.DECIMAL : AttributeSyntax.NUMBER;
    }
}
