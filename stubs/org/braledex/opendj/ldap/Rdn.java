/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): a relative distinguished name, from UnboundID's RDN.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.RDN;

/**
 * One RDN of a DN.
 */
public final class Rdn {

    private final RDN rdn;

    Rdn(RDN rdn) {
        this.rdn = rdn;
    }

    /** The first attribute-value assertion of this RDN. */
    public Ava getFirstAva() {
        return new Ava(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
    }
}
