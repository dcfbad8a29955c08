/*
 * Tests the plugin installation helpers against a test directory, using nested annotated types as
 * plugin descriptions. These are a node with a settings interface, two id repository configs that
 * share a name but differ in a default, a global config, and two collection store configs that
 * differ in provider supertype. Setup starts the directory, sets the installation directory
 * property, and takes PluginTools and CoreWrapper from the injector. Each test then checks the
 * result through the service manager, the schema managers or the registries. The directory starts
 * once, so all tests share its state and use distinct service names.
 */
package org.braledex.openam.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Set;

import org.braledex.directory.TestDirectory;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.IdRepoConfig;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.secrets.BaseSecretStoreProvider;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginToolsTest {

    /**
     * The namespace and the class name together give the service name test-GreetingNode that the
     * node test checks.
     */
    @Node.Metadata(configClass = GreetingNode.Settings.class, namespace = "test")
    public static class GreetingNode implements Node {
        public interface Settings {
            @Attribute(order = 1) default String greeting() { return "hello"; }
        }
    }

    /**
     * Repo and RepoV2 share the name pluginRepo, so the second one replaces the first one's
     * schema, and the differing host defaults show that the upgrade took effect.
     */
    @IdRepoConfig(name = "pluginRepo")
    public interface Repo {
        @Attribute(order = 1) default String host() { return "old"; }
    }

    @IdRepoConfig(name = "pluginRepo")
    public interface RepoV2 {
        @Attribute(order = 1) default String host() { return "new"; }
    }

    @Config(scope = Config.Scope.GLOBAL)
    public interface Banner {
        @Attribute(order = 1) default String text() { return "welcome"; }
    }

    /**
     * VaultStore extends SimpleSecretStoreProvider and is accepted as a store type, while
     * PlainStore extends only BaseSecretStoreProvider and installing it is refused.
     */
    @Config(collection = true)
    public interface VaultStore extends SimpleSecretStoreProvider {
        @Id String id();
    }

    @Config(collection = true)
    public interface PlainStore extends BaseSecretStoreProvider {
        @Id String id();
    }

    private static PluginTools tools;
    private static CoreWrapper core;

    @BeforeAll
    static void directory() throws Exception {
        TestDirectory.start();
        // The installation directory is set before the tools are taken, and the path test expects
        // paths resolved under it.
        System.setProperty(CoreWrapper.INSTALLATION_DIRECTORY, "/opt/server");
        tools = InjectorHolder.getInstance(PluginTools.class);
        core = InjectorHolder.getInstance(CoreWrapper.class);
    }

    /**
     * Builds a minimal service definition with one single-valued global string attribute, where
     * only the name varies; each call returns a new stream, because a stream is consumed once
     * read.
     */
    private static InputStream service(String name) {
        return new ByteArrayInputStream(("<ServicesConfiguration><Service name=\"" + name + "\" version=\"1.0\">"
                + "<Schema><Global><AttributeSchema name=\"a\" type=\"single\" syntax=\"string\"/></Global>"
                + "</Schema></Service></ServicesConfiguration>").getBytes(StandardCharsets.UTF_8));
    }

    private static Set<String> serviceNames() throws Exception {
        return core.getServiceManager(core.getAdminToken()).getServiceNames();
    }

    /**
     * Installed repositories appear as subschemas of this organization schema, each named after
     * its IdRepoConfig name.
     */
    private static ServiceSchema idRepoSchema() throws Exception {
        return new ServiceManager(core.getAdminToken()).getSchemaManager("sunIdentityRepositoryService", "1.0")
                .getOrganizationSchema();
    }

    @Test
    void addsSmsServiceAndAuthModule() throws Exception {
        // Both services are added from the XML, and registering the module also puts the node
        // class name into the default authenticators list of the auth service.
        tools.addSmsService(service("pluginSmsService"));
        tools.addAuthModule(GreetingNode.class, service("greetingModule"));

        assertTrue(serviceNames().containsAll(Set.of("pluginSmsService", "greetingModule")));
        ServiceSchema auth = core.getServiceSchemaManager("iPlanetAMAuthService", core.getAdminToken())
                .getGlobalSchema();
        assertTrue(DefaultConfigServiceHolder.get().getDefaultsForService(auth)
                .get("iplanet-am-auth-authenticators").contains(GreetingNode.class.getName()));
    }

    @Test
    void installsUpgradesStartsAndUninstallsIdRepo() throws Exception {
        tools.installIdRepo(Repo.class);
        assertEquals(Set.of("old"), idRepoSchema().getSubSchema("pluginRepo").getAttributeSchema("host")
                .getDefaultValues());

        // After the upgrade and start, the schema default comes from RepoV2, so it reads new.
        tools.upgradeIdRepo(RepoV2.class);
        tools.startIdRepo(RepoV2.class);
        assertEquals(Set.of("new"), idRepoSchema().getSubSchema("pluginRepo").getAttributeSchema("host")
                .getDefaultValues());

        // Uninstalling removes the subschema, so looking it up afterwards gives null.
        tools.uninstallIdRepo(RepoV2.class);
        assertNull(idRepoSchema().getSubSchema("pluginRepo"));
    }

    @Test
    void installsUpgradesStartsAndUninstallsAuthNode() throws Exception {
        NodeRegistry nodes = InjectorHolder.getInstance(NodeRegistry.class);
        // Installing both creates the node's service and maps its name to the class in the
        // registry; uninstalling undoes both.
        tools.installAuthNode(GreetingNode.class);
        assertTrue(serviceNames().contains("test-GreetingNode"));
        assertEquals(GreetingNode.class, nodes.getNodeType("test-GreetingNode"));

        tools.upgradeAuthNode(GreetingNode.class);
        assertEquals(Set.of("hello"), core.getServiceSchemaManager("test-GreetingNode", core.getAdminToken())
                .getOrganizationSchema().getSubSchema("instance").getAttributeSchema("greeting").getDefaultValues());
        tools.startAuthNode(GreetingNode.class);
        tools.uninstallAuthNode(GreetingNode.class);
        assertFalse(serviceNames().contains("test-GreetingNode"));
        assertNull(nodes.getNodeType("test-GreetingNode"));

        // registerAuthNode creates the service again; the node is then removed from the registry
        // only, so addNodeToRegistry can be seen restoring the mapping on its own.
        tools.registerAuthNode(GreetingNode.class);
        assertTrue(serviceNames().contains("test-GreetingNode"));
        nodes.unregisterNode("test-GreetingNode");
        tools.addNodeToRegistry(GreetingNode.class);
        assertEquals(GreetingNode.class, nodes.getNodeType("test-GreetingNode"));
    }

    @Test
    void registersInstallsAndStartsService() throws Exception {
        AnnotatedServiceRegistry registry = InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
        // The service takes the interface's simple name Banner, and its global singleton reports
        // the annotated default text.
        tools.installService(Banner.class);
        tools.startService(Banner.class);
        tools.registerService(Banner.class);

        assertTrue(serviceNames().contains("Banner"));
        assertEquals("welcome", registry.getGlobalSingleton(Banner.class).text());
    }

    @Test
    void installsAndStartsSecretsStoreType() throws Exception {
        // After install and start, the type name appears in the global secrets settings and the
        // class appears among the store types of Secrets.
        tools.installSecretsStoreType(VaultStore.class);
        tools.startSecretsStoreType(VaultStore.class);

        GlobalSecrets settings = InjectorHolder.getInstance(AnnotatedServiceRegistry.class)
                .getGlobalSingleton(GlobalSecrets.class);
        assertTrue(settings.storeTypes().contains("VaultStore"));
        assertTrue(InjectorHolder.getInstance(Secrets.class).getStoreTypes().contains(VaultStore.class));
    }

    @Test
    void resolvesInstallationPath() {
        // A relative path is resolved against the installation directory property set in setup.
        assertEquals(Paths.get("/opt/server/plugins/a.jar"), tools.resolveInstallationPath("plugins/a.jar"));
    }

    @Test
    void refusesWrongTypesAndReportsSmsErrors() throws Exception {
        // Each wrong type fails with IllegalArgumentException before any service is made, which
        // the comparison with this snapshot of names confirms.
        Set<String> before = serviceNames();
        assertThrows(IllegalArgumentException.class, () -> tools.installAuthNode(String.class));
        // NoMetadataNode implements Node but has no Node.Metadata annotation.
        assertThrows(IllegalArgumentException.class, () -> tools.startAuthNode(NoMetadataNode.class));
        assertThrows(IllegalArgumentException.class, () -> tools.uninstallAuthNode(String.class));
        assertThrows(IllegalArgumentException.class, () -> tools.addNodeToRegistry(Object.class));
        assertThrows(IllegalArgumentException.class, () -> tools.installSecretsStoreType(PlainStore.class));
        assertThrows(IllegalArgumentException.class, () -> tools.startSecretsStoreType(String.class));
        assertEquals(before, serviceNames());

        // Malformed XML comes back as a PluginException whose cause is an SMSException.
        PluginException error = assertThrows(PluginException.class, () -> tools.addSmsService(
                new ByteArrayInputStream("<not xml".getBytes(StandardCharsets.UTF_8))));
        assertInstanceOf(SMSException.class, error.getCause());
    }

    /** A node without metadata. */
    public static class NoMetadataNode implements Node {
    }
}
