package org.braledex.openam.services.datastore;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.PrivilegedAction;
import java.util.LinkedHashSet;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.Function;

/**
 * Finds the data stores in the configuration store: the default one, then each data store configured as a global
 * sub-configuration of {@code amDataStoreService}, read with the admin token. The global and each realm's
 * configuration of {@code amDataStoreService} name, as the values of attributes named after services, the data
 * stores that hold those services' configuration there; any other service's is in the default data store.
 */
public class SmsDataStoreLookup implements DataStoreLookup {

    private static final String DATA_STORE_SERVICE = "amDataStoreService";

    @Override
    public Set<DataStoreId> getAllIds() throws SMSException, SSOException {
        // A linked set keeps insertion order, so the default id stays first as getAllIds promises.
        Set<DataStoreId> ids = new LinkedHashSet<>();
        ids.add(DataStoreId.DEFAULT);
        // Names are sorted ignoring case so the order stays stable; a sub-config named "default"
        // maps to DEFAULT and is not added twice.
        manager().getGlobalConfig(null).getSubConfigNames().stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(name -> ids.add(DataStoreId.of(name)));
        return ids;
    }

    @Override
    public DataStoreId lookupRealmId(String serviceName, Realm realm) {
        return lookup(serviceName, manager -> manager.getOrganizationConfig(realm.asDN(), null, DataStoreId.DEFAULT));
    }

    @Override
    public DataStoreId lookupGlobalId(String serviceName) {
        return lookup(serviceName, manager -> manager.getGlobalConfig(null));
    }

    private DataStoreId lookup(String serviceName, Function<ServiceConfigManager, ServiceConfig, SMSException> config) {
        try {
            Set<String> ids = config.apply(manager()).getAttributes().get(serviceName);
            // A missing or empty attribute means the default store; with several values, only the
            // first the set yields is used.
            return ids == null || ids.isEmpty() ? DataStoreId.DEFAULT : DataStoreId.of(ids.iterator().next());
        } catch (SMSException | SSOException e) {
            // Unchecked because the lookup methods declare no checked exceptions; the cause is
            // kept.
            throw new IllegalStateException("Cannot read the data store of " + serviceName, e);
        }
    }

    private static ServiceConfigManager manager() {
        // Each call builds a new manager with an admin token fetched afresh from the injector.
        return new ServiceConfigManager(InjectorHolder.getInstance(Injector.class)
                .getInstance(Key.get(new TypeLiteral<PrivilegedAction<SSOToken>>() {
                })).run(), DATA_STORE_SERVICE, "1.0");
    }
}
