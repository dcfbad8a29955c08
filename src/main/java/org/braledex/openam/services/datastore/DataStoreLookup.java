package org.braledex.openam.services.datastore;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Set;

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
}
