package org.braledex.openam.identity.idm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentityRepository;

/**
 * Creates the identity repositories of realms.
 */
public class AMIdentityRepositoryFactory {

    /**
     * Creates the repository of a realm.
     *
     * @param realm the realm's path.
     * @param token the token to act with.
     * @return the repository.
     */
    public AMIdentityRepository create(String realm, SSOToken token) {
        // Each call builds a new repository. Note that the constructor takes the token first and
        // the realm second.
        return new AMIdentityRepository(token, realm);
    }
}
