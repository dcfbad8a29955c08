/*
 * Holds one search match, a DN and its attribute values, with equality by value.
 */
package com.sun.identity.sm;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An entry found by a search: its DN and its attributes.
 */
public class SMSDataEntry {

    private final String dn;
    private final Map<String, Set<String>> attributes;

    public SMSDataEntry(String dn, Map<String, Set<String>> attributes) {
        this.dn = dn;
        this.attributes = attributes;
    }

    public String getDN() {
        return dn;
    }

    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    /**
     * DNs match ignoring case, so "ou=A" and "ou=a" entries with equal attributes are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SMSDataEntry && dn.equalsIgnoreCase(((SMSDataEntry) o).dn)
                && Objects.equals(attributes, ((SMSDataEntry) o).attributes);
    }

    /**
     * Lowercasing the DN keeps hashes the same for entries that equals accepts.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dn.toLowerCase(), attributes);
    }

    @Override
    public String toString() {
        return dn + " " + attributes;
    }
}
