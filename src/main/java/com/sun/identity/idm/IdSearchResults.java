package com.sun.identity.idm;

import java.util.Set;

/**
 * The identities an identity search found.
 */
public class IdSearchResults {

    /**
     * Held as given and never copied, so changes to the caller's set show through
     * getSearchResults.
     */
    private final Set<AMIdentity> results;

    IdSearchResults(Set<AMIdentity> results) {
        this.results = results;
    }

    /**
     * Returns the identities found.
     *
     * @return the identities.
     */
    public Set<AMIdentity> getSearchResults() {
        return results;
    }
}
