package com.sun.identity.authentication.service;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;

import java.util.Set;

/**
 * The authentication service's access to identities.
 */
public final class AuthD {

    /**
     * Created eagerly when the class is loaded.
     */
    private static final AuthD INSTANCE = new AuthD();

    private AuthD() {
    }

    /**
     * Returns the service.
     *
     * @return the one instance.
     */
    public static AuthD getInstance() {
        return INSTANCE;
    }

    /**
     * Finds the identity of a type with exactly this name in a realm.
     *
     * @param type the identity type.
     * @param name the identity's name.
     * @param orgDn the realm's DN.
     * @return the identity.
     * @throws AuthException when there is no such identity, or the directory can't be searched.
     */
    public AMIdentity getIdentity(IdType type, String name, String orgDn) throws AuthException {
        try {
            // The search runs with the admin token, not the caller's.
            Set<AMIdentity> found = new AMIdentityRepository(AdminTokenAction.getInstance().run(), orgDn)
                    .searchIdentities(type, name, new IdSearchControl()).getSearchResults();
            // The search takes the name as a pattern, where '*' matches anything: only the name itself is kept.
            found.removeIf(identity -> !identity.getName().equalsIgnoreCase(name));
            // No match and more than one match both fail here. Names differing only in case, such
            // as alice and Alice, count as more than one.
            if (found.size() != 1) {
                throw new AuthException("No single " + type.getName() + " named " + name + " in " + orgDn, null);
            }
            return found.iterator().next();
        } catch (IdRepoException e) {
            throw new AuthException("Unable to search for " + name + " in " + orgDn, e);
        }
    }
}
