package org.braledex.openam.core.sms;

import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.ServiceSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;

/**
 * Converts between a service's attributes (names to sets of string values) and JSON, typed by the attribute
 * schemas: single-valued attributes become one value, {@code list} and {@code multiple_choice} attributes arrays;
 * {@code boolean} syntax gives booleans, {@code number} and {@code number_range} integers, {@code decimal},
 * {@code decimal_range} and {@code decimal_number} decimals, anything else strings.
 */
public class SmsJsonConverter {

    private final ServiceSchema schema;
    private final boolean ignoreUnknownAttributes;

    /**
     * Package-private: converters are made through SmsJsonConverterFactory.
     */
    SmsJsonConverter(ServiceSchema schema, boolean ignoreUnknownAttributes) {
        this.schema = schema;
        this.ignoreUnknownAttributes = ignoreUnknownAttributes;
    }

    /**
     * Converts attributes to JSON.
     *
     * @param attributes the attributes.
     * @param validate whether a value that does not fit its attribute's syntax is refused; otherwise it is kept as a
     *                 string.
     * @return a JSON object of the attributes the schema describes.
     * @throws IllegalArgumentException for an attribute outside the schema, when not ignored, or a bad value.
     */
    public JsonValue toJson(Map<String, Set<String>> attributes, boolean validate) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> attribute : attributes.entrySet()) {
            AttributeSchema attributeSchema = schema.getAttributeSchema(attribute.getKey());
            // An unknown attribute is refused here unless ignored; when ignored, the next check
            // skips it.
            if (attributeSchema == null && !ignoreUnknownAttributes) {
                throw new IllegalArgumentException("Attribute " + attribute.getKey() + " is not in the schema of "
                        + schema.getServiceName());
            }
            if (attributeSchema != null) {
                List<Object> values = new ArrayList<>();
                for (String value : attribute.getValue()) {
                    values.add(typed(attributeSchema, value, validate));
                }
                // The key is the schema's name for the attribute. A single-valued attribute keeps
                // only its first value, and an empty set gives JSON null; a multi-valued one is
                // always an array, possibly empty.
                json.put(attributeSchema.getName(), attributeSchema.isMultiValued() ? values
                        : values.isEmpty() ? null : values.get(0));
            }
        }
        return JsonValue.json(json);
    }

    /**
     * Converts JSON back to attributes, each value by its string form.
     *
     * @param realm the realm the JSON belongs to, null for global configuration.
     * @param json the JSON object.
     * @return the attributes the schema describes.
     * @throws IOException for a member holding an object, or outside the schema when not ignored.
     */
    public Map<String, Set<String>> fromJson(String realm, JsonValue json) throws IOException {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (String key : json.keys()) {
            AttributeSchema attributeSchema = schema.getAttributeSchema(key);
            Object value = json.get(key).getObject();
            // The unknown check comes first, so an ignored member may hold an object without being
            // refused.
            if (attributeSchema == null && ignoreUnknownAttributes) {
                continue;
            } else if (attributeSchema == null || value instanceof Map) {
                throw new IOException("Member " + key + (realm == null ? "" : " in realm " + realm)
                        + " does not hold values of an attribute of " + schema.getServiceName());
            }
            Set<String> values = new LinkedHashSet<>();
            // Each element becomes String.valueOf(element): 5 gives "5", 1.0 gives "1.0", null
            // gives "null"; equal strings collapse into one.
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(element -> values.add(String.valueOf(element)));
            } else if (value != null) {
                values.add(String.valueOf(value));
            }
            attributes.put(attributeSchema.getName(), values);
        }
        return attributes;
    }

    private static Object typed(AttributeSchema attributeSchema, String value, boolean validate) {
        // Parsing sees the trimmed value, but the fallback below returns the untrimmed original.
        Object typed = parse(attributeSchema.getSyntax(), value.trim());
        // parse gives null only on a mismatch; without validate the raw string is kept, so a
        // boolean attribute can come out as a string.
        if (typed == null && validate) {
            throw new IllegalArgumentException("Value " + value + " of " + attributeSchema.getName()
                    + " does not fit syntax " + attributeSchema.getSyntax());
        }
        return typed == null ? value : typed;
    }

    /**
     * A null syntax makes the switch throw NullPointerException.
     */
    private static Object parse(String syntax, String value) {
        try {
            switch (syntax) {
            case "boolean":
                // Only "true" and "false", in any case, count; "yes" is a mismatch.
                return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value)
                        : null;
            case "number":
            case "number_range":
                // "1.5", "" and numbers beyond the long range throw and become a mismatch.
                return Long.valueOf(value);
            case "decimal":
            case "decimal_range":
            case "decimal_number":
                // Double.valueOf also accepts "NaN", "Infinity" and "1e3".
                return Double.valueOf(value);
            default:
                // Other syntaxes return the trimmed string: " abc " gives "abc".
                return value;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
