/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): a distinguished name, parsed and compared by
 * UnboundID's DN.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * A distinguished name.
 */
public final class Dn {

    private final DN dn;

    private Dn(DN dn) {
        this.dn = dn;
    }

    /** Parses a DN, refusing a malformed one with an IllegalArgumentException. */
    public static Dn valueOf(String dn) {
        try {
            return new Dn(new DN(dn));
        } catch (LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The leading RDN, or null for the empty DN. */
    public Rdn rdn() {
        return dn.getRDN() == null ? null : new Rdn(dn.getRDN());
    }

    /** Whether this DN is the immediate parent of the other. */
    public boolean isParentOf(Dn other) {
        return dn.equals(other.dn.getParent());
    }

    @Override
    public String toString() {
        return dn.toString();
    }
}
