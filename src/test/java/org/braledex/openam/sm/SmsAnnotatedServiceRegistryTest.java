/*
 * Tests the injected registry against configuration held in the directory server. Before any test,
 * an entry for the user alice is added under the root suffix for the identity test. Each test
 * installs or registers the nested or shared types it needs and then checks what the registry
 * reads back or refuses. The registry is shared, so services installed by one test stay for
 * others, and the plugins flag is reset in a finally block. The shared main flow from
 * RegistryTestServices also runs here.
 */
package org.braledex.openam.sm;

import static org.braledex.openam.sm.RegistryTestServices.idRepoSchema;
import static org.braledex.openam.sm.RegistryTestServices.registry;
import static org.braledex.openam.sm.RegistryTestServices.serviceManager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.RootSuffixProvider;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchemaManager;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.am.config.Identity;
import org.braledex.directory.TestDirectory;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.RegistryTestServices.Repo;
import org.braledex.openam.sm.RegistryTestServices.Shelf;
import org.braledex.openam.sm.RegistryTestServices.Shop;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry's jobs with the configuration in the directory server.
 */
class SmsAnnotatedServiceRegistryTest {

    @Config(scope = Config.Scope.GLOBAL, collection = true)
    public interface Depot {
        @Id String id();
        @Attribute(order = 1) default String city() { return "Paris"; }
    }

    /**
     * Identity-scoped service; only createIdentitySingleton and getIdentitySingleton use it.
     */
    @Config(scope = Config.Scope.IDENTITY)
    public interface Badge {
        @Attribute(order = 1) default String level() { return "basic"; }
    }

    /** Its Config is given, not annotated. */
    public interface Plain {
        @Attribute(order = 1) default String x() { return "x"; }
    }

    /** The upgraded form of Plain. */
    public interface PlainV2 {
        @Attribute(order = 1) default String y() { return "y"; }
    }

    /**
     * Carries the Config passed to registerService, upgradeService and unregisterService for Plain
     * and PlainV2, which have no annotation of their own.
     */
    @Config(name = "plain", version = "2.0", scope = Config.Scope.GLOBAL)
    interface PlainConfig { }

    /**
     * Annotated with every Config default; used to check what installing and registering do while
     * plugins are flagged installed.
     */
    @Config
    public interface Unregistered { }

    @Config(scope = Config.Scope.GLOBAL)
    public interface Sign {
        /**
         * Singleton subconfig "text"; with none stored, reads return the Text default "open".
         */
        @SubConfig Singleton<Text> text();

        interface Text {
            @Attribute(order = 1) default String value() { return "open"; }
        }
    }

    private static final Config PLAIN = PlainConfig.class.getAnnotation(Config.class);
    private static final String R = RootSuffixProvider.getLdapRootSuffix();

    @BeforeAll
    static void directory() throws Exception {
        TestDirectory.start();
        try (LDAPConnection connection = LDAPConnections.open()) {
            connection.add("dn: ou=user," + R, "objectClass: organizationalUnit", "ou: user");
            connection.add("dn: id=alice,ou=user," + R, "objectClass: top", "id: alice");
        }
    }

    @Test
    void mainFlow() throws Exception {
        RegistryTestServices.mainFlow();
    }

    @Test
    void registersUpgradesAndUnregistersWithAGivenConfigAndFindsWhatIsRegistered() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        registry.registerService(Plain.class, PLAIN);
        // The x default comes from Plain, while name and version come from PLAIN.
        assertEquals("x", registry.getGlobalSingleton(Plain.class).x());
        registry.upgradeService(PlainV2.class, PLAIN);

        ServiceSchemaManager schema = InjectorHolder.getInstance(ServiceSchemaManagerFactory.class).build("plain");
        assertEquals(Set.of("y"), schema.getGlobalSchema().getAttributeSchemas().stream()
                .map(a -> a.getName()).collect(Collectors.toSet()));
        // The name "plain" still maps to Plain after the upgrade to PlainV2.
        assertEquals(Plain.class, registry.findTypeByServiceName("plain"));
        assertTrue(registry.getRegisteredServices().contains(Plain.class));
        // ShopConfig's Config name is Shop, and the first element returned is that service name.
        assertEquals("Shop", registry.getServiceSchema(ShopConfig.class).getFirst());

        // Unregistering through PlainV2 with the same Config removes "plain" from the service
        // names.
        registry.unregisterService(PlainV2.class, PLAIN);
        assertFalse(serviceManager().getServiceNames().contains("plain"));
    }

    /** A service component whose schema the registry describes. */
    @Config(name = "Shop")
    public interface ShopConfig extends org.braledex.am.config.ServiceComponentConfig { }

    @Test
    void upgradesAnIdRepoSubSchema() throws Exception {
        registry().installService(Repo.class);
        registry().upgradeService(RepoV2.class);

        assertEquals("ldap://new", idRepoSchema().getSubSchema("testRepo").getAttributeSchema("url")
                .getDefaultValues().iterator().next());
        registry().unregisterService(RepoV2.class);
    }

    @org.braledex.openam.annotations.sm.IdRepoConfig(name = "testRepo")
    public interface RepoV2 {
        @Attribute(order = 1) default String url() { return "ldap://new"; }
    }

    /**
     * Global defaults and the global singleton both report "carol" after the update, while realm
     * defaults keep the declared "nobody".
     */
    @Test
    void globalDefaultsAreStoredBackAndRealmDefaultsKept() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        registry.installService(Shop.class);
        registry.updateGlobalSingleton(new Shop() {
            @Override public String owner() { return "carol"; }
        });

        assertEquals("carol", registry.getGlobalDefaults(Shop.class).owner());
        assertEquals("carol", registry.getGlobalSingleton(Shop.class).owner());
        assertEquals("nobody", registry.getRealmDefaults(Shop.class).owner());
    }

    @Test
    void readsSubConfigsAndTheirDefaults() throws Exception {
        registry().installService(Sign.class);
        assertEquals("open", registry().getGlobalDefaults(Sign.class).text().get().value());

        // Adds the text subconfig straight through the ServiceConfigManager, outside the registry,
        // and the registry then reads "shut" instead of the default.
        InjectorHolder.getInstance(ServiceConfigManagerFactory.class).create("Sign", "1.0").getGlobalConfig(null)
                .addSubConfig("text", "text", 0, Map.of("value", Set.of("shut")));
        assertEquals("shut", registry().getGlobalSingleton(Sign.class).text().get().value());
    }

    @Test
    void readsRealmAndGlobalCollections() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        Realm root = new Realm("/");
        registry.installService(Shelf.class);
        registry.installService(Depot.class);
        // The override returns a null id, so "low" comes only from the name argument.
        registry.createRealmInstance(root, "low", new Shelf() {
            @Override public String id() { return null; }
            @Override public int height() { return 1; }
        });
        registry.createGlobalInstance("north", new Depot() {
            @Override public String id() { return null; }
            @Override public String city() { return "Lille"; }
        });

        // anyMatch is used because the root realm can also hold shelves created by other tests,
        // such as "top" from the main flow.
        assertTrue(registry.getRealmInstances(Shelf.class, root).stream().anyMatch(s -> s.height() == 1));
        assertEquals(Optional.empty(), registry.getRealmInstance(Shelf.class, root, "none"));
        assertEquals("Lille", registry.getGlobalInstance(Depot.class, "north").orElseThrow().city());
        assertEquals(Set.of("north"), registry.getGlobalInstances(Depot.class).stream().map(Depot::id)
                .collect(Collectors.toSet()));
        // An unknown instance name gives an empty Optional, not an exception.
        assertEquals(Optional.empty(), registry.getGlobalInstance(Depot.class, "south"));
    }

    @Test
    void assignsAServiceToAUserOnce() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        registry.installService(Badge.class);
        registry.installService(Shop.class);
        // Identity supplies only the DN of the entry added in directory().
        Identity alice = () -> "id=alice,ou=user," + R;
        assertEquals(Optional.empty(), registry.getIdentitySingleton(Badge.class, alice));

        registry.createIdentitySingleton(alice, new Badge() {
            @Override public String level() { return "gold"; }
        });

        assertEquals("gold", registry.getIdentitySingleton(Badge.class, alice).orElseThrow().level());
        // A second singleton for the same identity is refused, and so is a Shop, whose scope is
        // not IDENTITY; both fail with SMSException.
        assertThrows(SMSException.class, () -> registry.createIdentitySingleton(alice, new Badge() { }));
        assertThrows(SMSException.class, () -> registry.createIdentitySingleton(alice, new Shop() { }));
        assertThrows(SSOException.class, () -> registry.getIdentitySingleton(Badge.class,
                () -> "id=agent1,ou=agent," + R));
    }

    @Test
    void refusesWhatTheServiceScopeOrLifecycleDoesNotAllow() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        Realm root = new Realm("/");
        registry.installService(Shop.class);
        registry.installService(Shelf.class);
        registry.installService(Depot.class);
        Shelf shelf = () -> null;
        Depot depot = () -> null;

        // Each call mismatches the scope or collection setting: a realm singleton from a global
        // collection or a realm collection, instances of a singleton or of the wrong scope, and a
        // listener for a service that was never installed.
        assertThrows(IllegalArgumentException.class, () -> registry.createRealmSingleton(root, depot));
        assertThrows(IllegalArgumentException.class, () -> registry.createRealmSingleton(root, shelf));
        assertThrows(IllegalArgumentException.class, () -> registry.createRealmInstance(root, "a", new Shop() { }));
        assertThrows(IllegalArgumentException.class, () -> registry.createRealmInstance(root, "a", depot));
        assertThrows(IllegalArgumentException.class, () -> registry.createGlobalInstance("a", shelf));
        assertThrows(IllegalArgumentException.class, () -> registry.createGlobalInstance("a", new Shop() { }));
        assertThrows(IllegalArgumentException.class, () -> registry.getGlobalInstances(Shelf.class));
        assertThrows(IllegalArgumentException.class, () -> registry.getRealmInstances(Depot.class, root));
        assertThrows(IllegalArgumentException.class, () -> registry.createListener(Unregistered.class));

        // While plugins count as installed, installService refuses, but registerService still
        // records the type without creating a service.
        registry.setPluginsAreInstalled(true);
        try {
            assertThrows(SMSException.class, () -> registry.installService(Unregistered.class));
            registry.registerService(Unregistered.class);
            assertTrue(registry.getRegisteredServices().contains(Unregistered.class));
            assertFalse(serviceManager().getServiceNames().contains("Unregistered"));
        } finally {
            // Reset in finally because the registry is shared with the other tests.
            registry.setPluginsAreInstalled(false);
        }
    }
}
