/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): an entry built in memory.
 */
package org.braledex.opendj.ldap;

/**
 * An in-memory entry to which attribute values are added one by one.
 */
public final class TreeMapEntry extends Entry {

    public TreeMapEntry(String dn) {
        super(dn);
    }

    /** Adds one value to the attribute, creating the attribute when it is missing. */
    public void addAttribute(String attributeName, String value) {
        entry.addAttribute(attributeName, value);
    }
}
