/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): an attribute-value assertion of an RDN.
 */
package org.braledex.opendj.ldap;

/**
 * An attribute name and its value, as they stand in an RDN.
 */
public final class Ava {

    private final String attributeName;
    private final String attributeValue;

    Ava(String attributeName, String attributeValue) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /** The value; its toString gives the value unescaped. */
    public Object getAttributeValue() {
        return attributeValue;
    }
}
