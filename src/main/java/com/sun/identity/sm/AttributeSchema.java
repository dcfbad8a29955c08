package com.sun.identity.sm;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The schema of one attribute: an {@code AttributeSchema} element with {@code name}, {@code type} (single, list,
 * single_choice, multiple_choice, ...), {@code syntax} (string, boolean, number, decimal, ...),
 * {@code isSearchable="yes"} and its {@code DefaultValues/Value}s.
 */
public class AttributeSchema {

    private final Element element;

    AttributeSchema(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getAttribute("name");
    }

    /**
     * Whether the attribute holds several values: type {@code list} or {@code multiple_choice}.
     *
     * @return true for a multi-valued attribute.
     */
    public boolean isMultiValued() {
        // The type is compared case-sensitively, unlike isSearchable.
        String type = element.getAttribute("type");
        return "list".equals(type) || "multiple_choice".equals(type);
    }

    public String getSyntax() {
        return element.getAttribute("syntax");
    }

    /**
     * Whether the attribute is searchable, and so stored as {@code sunxmlKeyValue}.
     *
     * @return true when {@code isSearchable} is {@code yes}.
     */
    public boolean isSearchable() {
        // Compared ignoring case, so "YES" also counts.
        return "yes".equalsIgnoreCase(element.getAttribute("isSearchable"));
    }

    /**
     * The default values.
     *
     * @return a new set of the values.
     */
    public Set<String> getDefaultValues() {
        // Insertion order is kept and duplicates collapse: values "a", "b", "a" give [a, b].
        Set<String> values = new LinkedHashSet<>();
        // The values of every DefaultValues child are merged into one set.
        for (Element defaults : ServiceSchema.children(element, "DefaultValues")) {
            // This finds Value elements at any depth below DefaultValues, not only direct
            // children.
            NodeList valueNodes = defaults.getElementsByTagName("Value");
            for (int i = 0; i < valueNodes.getLength(); i++) {
                values.add(valueNodes.item(i).getTextContent());
            }
        }
        return values;
    }
}
