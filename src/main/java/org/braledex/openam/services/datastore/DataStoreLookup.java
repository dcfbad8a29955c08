package org.braledex.openam.services.datastore;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * Tells which data stores hold configuration.
 */
public interface DataStoreLookup {

    /**
     * The ids of all data stores, the default one first.
     *
     * @return the ids, in a stable order.
     * @throws SMSException when the data store configuration cannot be read.
     * @throws SSOException when the admin token is invalid.
     */
    Set<DataStoreId> getAllIds() throws SMSException, SSOException;

    /**
     * The data store that holds a service's configuration in a realm.
     *
     * @param serviceName the service.
     * @param realm the realm.
     * @return the data store's id.
     */
    DataStoreId lookupRealmId(String serviceName, Realm realm);

    /**
     * The data store that holds a service's global configuration.
     *
     * @param serviceName the service.
     * @return the data store's id.
     */
    DataStoreId lookupGlobalId(String serviceName);
}
