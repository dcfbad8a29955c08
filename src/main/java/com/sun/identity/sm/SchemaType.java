package com.sun.identity.sm;

/**
 * The kinds of schema a service has, each an element of its {@code Schema}.
 */
public enum SchemaType {
    /**
     * Each constant's element name is the capitalised form its Schema element uses, such as
     * "Global".
     */
    GLOBAL("Global"),
    ORGANIZATION("Organization"),
    DYNAMIC("Dynamic"),
    USER("User"),
    POLICY("Policy"),
    GROUP("Group");

    private final String elementName;

    SchemaType(String elementName) {
        this.elementName = elementName;
    }

    /**
     * The name of this type's element in a service's {@code Schema}.
     *
     * @return the element name.
     */
    String getElementName() {
        return elementName;
    }
}
