/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): the outcome of matching a filter.
 */
package org.braledex.opendj.ldap;

/**
 * Whether a filter matched an entry.
 */
public enum ConditionResult {
    TRUE, FALSE, UNDEFINED;

    public boolean toBoolean() {
        return this == TRUE;
    }
}
