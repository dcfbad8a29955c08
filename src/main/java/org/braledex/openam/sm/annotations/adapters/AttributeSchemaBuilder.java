package org.braledex.openam.sm.annotations.adapters;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the details that a {@link TypeAdapter} adds to an attribute's schema.
 */
public class AttributeSchemaBuilder {

    /**
     * A LinkedHashMap keeps the choices in the order added. Adding a value again replaces its
     * label key but keeps the value's first position.
     */
    private final Map<String, String> choiceValues = new LinkedHashMap<>();

    /**
     * Adds a value that the attribute may take.
     *
     * @param value The value.
     * @param i18nKey The i18n key of its label.
     * @return This builder.
     */
    public AttributeSchemaBuilder choiceValue(String value, String i18nKey) {
        choiceValues.put(value, i18nKey);
        return this;
    }

    /**
     * The values that the attribute may take, in the order added, each with the i18n key of its label.
     *
     * @return The choice values.
     */
    public Map<String, String> getChoiceValues() {
        // This is a read-only view, not a copy, so later choiceValue calls show through it.
        return Collections.unmodifiableMap(choiceValues);
    }
}
