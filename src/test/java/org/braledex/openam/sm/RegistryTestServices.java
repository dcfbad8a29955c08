/*
 * Declares three annotated service types and a shared scenario that drives the injected registry
 * through install, write, read, listen and removal steps. It also holds lookups through
 * InjectorHolder for the registry, an admin-token ServiceManager and the id-repo organization
 * schema. Both registry test classes call mainFlow, so the same steps run against directory-backed
 * and file-based configuration. The steps depend on each other in order: a service must be
 * installed before its listener, instances or schema can be used. Shop is never unregistered here,
 * so it stays installed for later tests.
 */
package org.braledex.openam.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.IdRepoConfig;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;

/**
 * The annotated services of the registry tests, and the main flow that both configuration stores run.
 */
final class RegistryTestServices {

    enum Colour { RED, BLUE }

    @Config(scope = Config.Scope.REALM_AND_GLOBAL)
    public interface Shop {
        @Attribute(order = 1) default String owner() { return "nobody"; }
        @Attribute(order = 2) default int size() { return 1; }
        @Attribute(order = 3) default List<Colour> colours() { return List.of(Colour.RED); }
    }

    /**
     * Realm collection; the id a caller supplies is ignored, and the instance name given on
     * creation comes back from id().
     */
    @Config(collection = true)
    public interface Shelf {
        @Id String id();
        @Attribute(order = 1) default int height() { return 3; }
    }

    /**
     * Kept as the "testRepo" subschema of the id-repo service, which idRepoSchema reads, rather
     * than as a service of its own.
     */
    @IdRepoConfig(name = "testRepo")
    public interface Repo {
        @Attribute(order = 1) default String url() { return "ldap://old"; }
    }

    private RegistryTestServices() {
    }

    /**
     * The cast expects the bound AnnotatedServiceRegistry to be the SMS implementation; any other
     * binding fails here with ClassCastException.
     */
    static SmsAnnotatedServiceRegistry registry() {
        return (SmsAnnotatedServiceRegistry) InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
    }

    static ServiceManager serviceManager() {
        CoreWrapper core = InjectorHolder.getInstance(CoreWrapper.class);
        return core.getServiceManager(core.getAdminToken());
    }

    /**
     * Id-repo types show up as subschemas of this organization schema, which is how Repo's
     * defaults and removal are checked.
     */
    static ServiceSchema idRepoSchema() throws Exception {
        CoreWrapper core = InjectorHolder.getInstance(CoreWrapper.class);
        return new ServiceSchemaManager("sunIdentityRepositoryService", core.getAdminToken()).getOrganizationSchema();
    }

    /**
     * Installs a service, writes and reads its global and realm configuration and a realm collection, with a
     * listener told of the changes, starts an id-repo type, then removes both.
     */
    static void mainFlow() throws Exception {
        SmsAnnotatedServiceRegistry registry = registry();
        Realm root = new Realm("/");
        registry.installService(Shop.class);
        registry.installService(Shelf.class);
        // Registered before any write, so the realm singleton creation below is counted.
        AtomicInteger changes = new AtomicInteger();
        registry.createListener(Shop.class).onConfigurationChange(changes::incrementAndGet);
        assertTrue(serviceManager().getServiceNames().containsAll(List.of("Shop", "Shelf")));
        // Before anything is written, the read gives an empty Optional rather than throwing.
        assertEquals(Optional.empty(), registry.getRealmSingleton(Shop.class, root));

        registry.createRealmSingleton(root, new Shop() {
            @Override public String owner() { return "bob"; }
            @Override public List<Colour> colours() { return List.of(Colour.BLUE, Colour.RED); }
        });
        Shop shop = registry.getRealmSingleton(Shop.class, root).orElseThrow();
        // The colours are compared as a set, so the order in which the list is stored and read
        // back is not tested.
        assertEquals(List.of("bob", 1, Set.of(Colour.BLUE, Colour.RED)), List.of(shop.owner(), shop.size(),
                Set.copyOf(shop.colours())));
        // Only checks that at least one notification arrived, since the number of calls per write
        // is not fixed.
        assertTrue(changes.get() > 0);

        registry.updateGlobalSingleton(new Shop() {
            @Override public int size() { return 9; }
        });
        assertEquals(9, registry.getGlobalSingleton(Shop.class).size());
        // Writing the global singleton leaves realm defaults alone: size is 9 globally but still 1
        // as a realm default.
        assertEquals(1, registry.getRealmDefaults(Shop.class).size());

        // The lambda returns a null id; the read-back id is "top" from the name argument, and
        // height takes its default of 3.
        registry.createRealmInstance(root, "top", (Shelf) () -> null);
        Shelf shelf = registry.getRealmInstance(Shelf.class, root, "top").orElseThrow();
        assertEquals(List.of("top", 3), List.of(shelf.id(), shelf.height()));

        registry.installService(Repo.class);
        registry.startService(Repo.class);
        assertEquals("ldap://old", idRepoSchema().getSubSchema("testRepo").getAttributeSchema("url")
                .getDefaultValues().iterator().next());

        registry.unregisterService(Repo.class);
        registry.unregisterService(Shelf.class);
        assertFalse(serviceManager().getServiceNames().contains("Shelf"));
        // Once Repo is unregistered, its subschema is gone and the lookup returns null instead of
        // throwing.
        assertEquals(null, idRepoSchema().getSubSchema("testRepo"));
    }
}
