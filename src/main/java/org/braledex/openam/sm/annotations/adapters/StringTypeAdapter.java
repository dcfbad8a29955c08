/*
 * Passes String attribute values through unchanged in both directions, with no trimming, so
 * surrounding whitespace is kept.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.lang.reflect.Type;

import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;

/**
 * Adapts {@code String} attributes.
 */
@Singleton
public class StringTypeAdapter extends ScalarTypeAdapter<String> {

    @Override
    public boolean isApplicable(Type type) {
        return type == String.class;
    }

    @Override
    String parse(Type type, String value) {
        return value;
    }

    @Override
    public AttributeSyntax getSyntax(Type type) {
        return AttributeSyntax.STRING;
    }
}
