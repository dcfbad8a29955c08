/*
 * Runs the server's main flows once against a directory server started for the run, printing each
 * result. main first points the settings at that server, a temporary home and a configuration
 * directory; run depends on them because LDAPConnections.open reads host, port, bind DN and
 * password from system properties. run creates a realm configuration entry and installs an
 * annotated realm service and an auth node. It then writes a user and an already expired session
 * token straight over LDAP, finds the user by mail, and waits for the token reaper to delete the
 * token.
 */
package org.braledex.example;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.RootSuffixProvider;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SmsObjectResolver;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.util.StaticUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.directory.DirectoryServerStandIn;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.cts.CoreTokenConfigImpl;
import org.braledex.openam.cts.reaper.TokenReaper;
import org.braledex.openam.cts.reaper.TokenReaperStarter;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.plugins.PluginTools;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

/**
 * Does a caller's part once: starts the directory server stand-in, points the settings at it and at a temporary
 * configuration directory, and walks the main flows, printing what comes back.
 */
public final class SecurityExample {

    /** A realm service of the example's own. */
    @Config
    public interface Greeting {
        @Attribute(order = 1)
        default String text() {
            return "hello";
        }
    }

    /** An auth node of the example's own. */
    @Node.Metadata(configClass = GreetingNode.Settings.class, namespace = "example")
    public static class GreetingNode implements Node {
        /** The node's configuration. */
        public interface Settings {
            @Attribute(order = 1)
            default String message() {
                return "hi";
            }
        }
    }

    private SecurityExample() {
    }

    public static void main(String[] args) throws Exception {
        // The temporary directory serves as the home directory, and its config subdirectory as the
        // configuration directory.
        Path home = Files.createTempDirectory("security-example");
        String root = RootSuffixProvider.getLdapRootSuffix();
        // The server holds the root suffix, so every entry added below under root has a parent;
        // the finally block stops it even when run throws.
        DirectoryServerStandIn directory = DirectoryServerStandIn.start(root);
        try {
            System.setProperty(LDAPConnections.HOST, directory.getHost());
            System.setProperty(LDAPConnections.PORT, String.valueOf(directory.getPort()));
            System.setProperty(LDAPConnections.BIND_DN, DirectoryServerStandIn.BIND_DN);
            System.setProperty(LDAPConnections.PASSWORD, DirectoryServerStandIn.PASSWORD);
            System.setProperty(AMHomeDirectoryService.HOME_DIRECTORY, home.toString());
            System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, home.resolve("config").toString());
            System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
            System.setProperty(CoreTokenConfigImpl.REAPER_CACHE_FREQUENCY, "100");
            run(root);
        } finally {
            // Set through SystemProperties.put rather than System.setProperty, so registered
            // observers are told the reaper is now disabled.
            SystemProperties.put(CoreTokenConfigImpl.REAPER_ENABLED, "false");
            directory.stop();
        }
    }

    private static void run(String root) throws Exception {
        // The admin token authorises the configuration store calls that follow.
        SSOToken token = AdminTokenAction.getInstance().run();

        SMSObject sms = SmsObjectResolver.getSmsObjectInstance();
        String realmDn = new Realm("/example").asDN();
        sms.create(token, LdapSmsEntryUid.of(realmDn), Map.of("objectclass", Set.of("top", "sunRealmService"),
                "sunKeyValue", Set.of("sunidentityrepositoryservice-sunOrganizationStatus=Active")));
        // Reading the entry back right after creating it shows what the store kept for the new
        // realm.
        System.out.println("Configuration entry " + realmDn + ": " + sms.read(token, LdapSmsEntryUid.of(realmDn)));

        Realm realm = Realms.of("/example");
        AnnotatedServiceRegistry registry = InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
        registry.installService(Greeting.class);
        // The anonymous implementation overrides the default text, so the line printed below shows
        // "hello from /example" instead of "hello".
        registry.createRealmSingleton(realm, new Greeting() {
            @Override
            public String text() {
                return "hello from /example";
            }
        });
        System.out.println("Realm singleton of Greeting in /example: "
                + registry.getRealmSingleton(Greeting.class, realm).orElseThrow().text());

        InjectorHolder.getInstance(PluginTools.class).installAuthNode(GreetingNode.class);
        // The lookup expects the node type under the metadata namespace joined by a hyphen to the
        // class's simple name.
        System.out.println("Node installed as example-GreetingNode: "
                + InjectorHolder.getInstance(NodeRegistry.class).getNodeType("example-GreetingNode").getName());

        String tokenDn;
        try (LDAPConnection connection = LDAPConnections.open()) {
            // These entries follow the layout that AMIdentityRepository searches: id=<name>
            // entries one level below ou=<type>.
            connection.add("dn: ou=user," + root, "objectClass: organizationalUnit", "ou: user");
            connection.add("dn: id=alice,ou=user," + root, "objectClass: extensibleObject", "id: alice",
                    "mail: alice@example.com");
            connection.add("dn: ou=tokens," + root, "objectClass: organizationalUnit", "ou: tokens");
            // The RDN uses the token id attribute, so the entry's DN names the token by the same
            // id the reaper is given.
            Entry expired = new Entry(new RDN(CoreTokenField.TOKEN_ID.getLdapAttribute(), "expired-1") + ",ou=tokens,"
                    + root);
            expired.addAttribute("objectClass", "extensibleObject");
            expired.addAttribute(CoreTokenField.TOKEN_ID.getLdapAttribute(), "expired-1");
            expired.addAttribute(CoreTokenField.TOKEN_TYPE.getLdapAttribute(), TokenType.SESSION.name());
            // The expiry is one second in the past, so the token has already expired when the
            // reaper is started.
            long expiry = System.currentTimeMillis() - 1000;
            expired.addAttribute(CoreTokenField.EXPIRY_DATE.getLdapAttribute(), StaticUtils.encodeGeneralizedTime(
                    expiry));
            connection.add(expired);
            tokenDn = expired.getDN();

            // The search matches alice by her mail value, not by her name, and returns her
            // universal id.
            System.out.println("Identity found by mail: " + InjectorHolder.getInstance(IdentityUtils.class)
                    .findActiveIdentity(Realms.of("/"), IdType.USER, Map.of("mail", Set.of("alice@example.com")))
                    .orElseThrow().getUniversalId());

            // The scheduled deletion carries the same id, type and expiry as the entry written
            // above.
            InjectorHolder.getInstance(TokenReaper.class).scheduleTokenDeletion("expired-1", TokenType.SESSION,
                    expiry);
            TokenReaperStarter.start();
            // Polls at most 100 times, 50 ms apart, which is about 5 seconds, and stops as soon as
            // getEntry returns null because the entry is gone.
            for (int i = 0; i < 100 && connection.getEntry(tokenDn) != null; i++) {
                Thread.sleep(50);
            }
            // Prints true only when the reaper deleted the entry within that wait.
            System.out.println("Expired token expired-1 deleted by the token reaper: "
                    + (connection.getEntry(tokenDn) == null));
        }
    }
}
