/*
 * Stand-in for the maker's LDAP SDK (no registry serves it): an LDAP entry, held as UnboundID's Entry.
 */
package org.braledex.opendj.ldap;

/**
 * An LDAP entry: a DN and its attributes.
 */
public abstract class Entry {

    final com.unboundid.ldap.sdk.Entry entry;

    Entry(String dn) {
        this.entry = new com.unboundid.ldap.sdk.Entry(dn);
    }
}
