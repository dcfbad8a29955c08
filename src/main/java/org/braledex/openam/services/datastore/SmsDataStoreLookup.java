package org.braledex.openam.services.datastore;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.RootSuffixProvider;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsObjectResolver;

import java.security.PrivilegedAction;
import java.util.LinkedHashSet;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;

/**
 * Finds the data stores in the configuration store: the default one, then each data store configured as a global
 * sub-configuration of {@code amDataStoreService}, read with the admin token.
 */
public class SmsDataStoreLookup implements DataStoreLookup {

    private static final String DATA_STORES = "ou=default,ou=GlobalConfig,ou=1.0,ou=amDataStoreService,ou=services,";

    @Override
    public Set<DataStoreId> getAllIds() throws SMSException, SSOException {
        SSOToken adminToken = InjectorHolder.getInstance(Injector.class)
                .getInstance(Key.get(new TypeLiteral<PrivilegedAction<SSOToken>>() {
                })).run();
        Set<DataStoreId> ids = new LinkedHashSet<>();
        ids.add(DataStoreId.DEFAULT);
        for (String name : SmsObjectResolver.getSmsObjectInstance().subEntries(adminToken,
                LdapSmsEntryUid.of(DATA_STORES + RootSuffixProvider.getLdapRootSuffix()), "*", 0, true, true)) {
            ids.add(DataStoreId.of(name));
        }
        return ids;
    }
}
