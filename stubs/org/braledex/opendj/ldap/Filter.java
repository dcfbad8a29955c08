/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): an LDAP search filter, parsed and matched by
 * UnboundID's Filter.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * An LDAP filter in its string form, such as {@code (&(ou=a)(objectclass=*))}.
 */
public final class Filter {

    private final com.unboundid.ldap.sdk.Filter filter;

    private Filter(com.unboundid.ldap.sdk.Filter filter) {
        this.filter = filter;
    }

    /** Parses a filter, refusing a malformed one with an IllegalArgumentException. */
    public static Filter valueOf(String filter) {
        try {
            return new Filter(com.unboundid.ldap.sdk.Filter.create(filter));
        } catch (LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Matches the entry, comparing values without regard to case; UNDEFINED where the filter can't be evaluated. */
    public ConditionResult matches(Entry entry) {
        try {
            return filter.matchesEntry(entry.entry) ? ConditionResult.TRUE : ConditionResult.FALSE;
        } catch (LDAPException e) {
            return ConditionResult.UNDEFINED;
        }
    }
}
