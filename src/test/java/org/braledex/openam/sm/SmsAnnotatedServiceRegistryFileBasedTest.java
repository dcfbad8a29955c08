/*
 * Turns on file-based SMS objects and points the configuration directory at a temp dir shared by
 * the class before any test runs. It then runs the shared main flow on that setup. It also checks
 * that collection instances are still created and read once amDataStoreService names a data store
 * for their service. DataStores maps service names to data store ids: the realm value for Locker
 * is written through the registry, and the global value for Vault is written straight into the SMS
 * object.
 */
package org.braledex.openam.sm;

import static org.braledex.openam.sm.RegistryTestServices.registry;
import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.braledex.openam.sm.SmsTestSupport.TOKEN;
import static org.braledex.openam.sm.SmsTestSupport.attrs;
import static org.braledex.openam.sm.SmsTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.SmsObjectResolver;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.directory.TestDirectory;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.core.realms.Realm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's main flow, and services kept in other data stores, with file-based configuration on.
 */
class SmsAnnotatedServiceRegistryFileBasedTest {

    /**
     * Realm collection with only an id, so the instance name is all that gets stored.
     */
    @Config(collection = true)
    public interface Locker {
        @Id String id();
    }

    /**
     * Global collection; its instances follow the global Vault entry of DataStores.
     */
    @Config(scope = Config.Scope.GLOBAL, collection = true)
    public interface Vault {
        @Id String id();
    }

    /** Names the data store of each service's global or realm configuration. */
    @Config(name = "amDataStoreService", scope = Config.Scope.REALM_AND_GLOBAL)
    public interface DataStores {
        /**
         * Attribute names match the service names Locker and Vault; the empty default names no
         * data store.
         */
        @Attribute(order = 1, name = "Locker") default String locker() { return ""; }
        @Attribute(order = 2, name = "Vault") default String vault() { return ""; }
    }

    @TempDir
    static Path configuration;

    @BeforeAll
    static void fileBasedConfiguration() throws Exception {
        TestDirectory.start();
        // Set before the registry is first used in this class, so that its SMS objects are
        // file-based.
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, configuration.toString());
    }

    @Test
    void mainFlow() throws Exception {
        RegistryTestServices.mainFlow();
    }

    @Test
    void keepsInstancesInTheDataStoreTheirServiceIsIn() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        Realm root = new Realm("/");
        registry.installService(Locker.class);
        registry.installService(Vault.class);
        registry.installService(DataStores.class);
        // v1 is created while no data store is yet named for Vault.
        registry.createGlobalInstance("v1", (Vault) () -> null);

        // Writes Vault=ds2 straight into the global configuration entry of amDataStoreService,
        // bypassing the registry.
        SmsObjectResolver.getSmsObjectInstance().create(TOKEN,
                uid("ou=default,ou=GlobalConfig,ou=1.0,ou=amDataStoreService,ou=services," + R),
                attrs("objectclass=top", "ou=default", "sunKeyValue=Vault=ds2"));
        // Only locker is overridden, so the root realm maps Locker to ds1 and keeps vault empty.
        registry.createRealmSingleton(root, new DataStores() {
            @Override public String locker() { return "ds1"; }
        });

        registry.createRealmInstance(root, "G1", (Locker) () -> null);
        assertEquals("G1", registry.getRealmInstance(Locker.class, root, "G1").orElseThrow().id());
        registry.createGlobalInstance("v2", (Vault) () -> null);
        assertEquals("v2", registry.getGlobalInstance(Vault.class, "v2").orElseThrow().id());
        // Only v2 is listed: v1, created before Vault was mapped to ds2, is not returned.
        assertEquals(Set.of("v2"), registry.getGlobalInstances(Vault.class).stream().map(Vault::id)
                .collect(Collectors.toSet()));
    }
}
