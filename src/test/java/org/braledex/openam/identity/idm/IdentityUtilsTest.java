/*
 * Tests identity lookup helpers against a test directory that is seeded once, before all tests,
 * with users and agents under two organizational units beneath the root suffix. Users differ in
 * mail, status and surname, and agents differ in agent type and allowed origins. The tests read
 * these shared entries through the IdentityUtils instance taken from the injector. They cover
 * universal id building and parsing, name lookups, agent token checks, single active identity
 * search and its caching, argument checks and OAuth client lookup by origin. One test adds users
 * of its own and deletes one of them.
 */
package org.braledex.openam.identity.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.security.Principal;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.RootSuffixProvider;
import com.unboundid.ldap.sdk.LDAPConnection;
import org.braledex.directory.TestDirectory;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdentityUtilsTest {

    /**
     * Every DN built in these tests sits under this suffix, so expected universal ids match
     * whatever the provider returns.
     */
    private static final String ROOT = RootSuffixProvider.getLdapRootSuffix();
    private static IdentityUtils utils;
    private static Realm root;

    @BeforeAll
    static void identities() throws Exception {
        // The directory has to be running before the connection below can open.
        TestDirectory.start();
        try (LDAPConnection connection = LDAPConnections.open()) {
            // The two units are added before any entry under them, because an LDAP add fails when
            // the parent entry does not exist.
            connection.add("dn: ou=user," + ROOT, "objectClass: organizationalUnit", "ou: user");
            connection.add("dn: ou=agent," + ROOT, "objectClass: organizationalUnit", "ou: agent");
            add(connection, "user", "alice", "mail: a@example.com", "inetUserStatus: Active");
            // Bob is Inactive, so the mail search for him at the end of the search test expects no
            // identity.
            add(connection, "user", "bob", "mail: b@example.com", "inetUserStatus: Inactive");
            // Carol and dave share a surname, so a search on that surname matches two entries, and
            // the test expects no result for it.
            add(connection, "user", "carol", "mail: c@example.com", "sn: same");
            add(connection, "user", "dave", "mail: d@example.com", "sn: same");
            add(connection, "agent", "j2ee", "AgentType: J2EEAgent");
            add(connection, "agent", "web", "AgentType: WebAgent");
            // This origin carries the default https port while the next one has no port, so the
            // origin test can match URLs in either form.
            add(connection, "agent", "client", "AgentType: OAuth2Client",
                    "javascriptOrigins: https://app.example.com:443");
            add(connection, "agent", "other", "AgentType: OAuth2Client",
                    "javascriptOrigins: http://other.example.com");
        }
        // IdentityUtils and the root realm are taken only after the directory holds its entries.
        utils = InjectorHolder.getInstance(IdentityUtils.class);
        root = Realms.of("/");
    }

    /**
     * Builds one LDIF record: the DN, the extensibleObject class so any attribute such as mail or
     * AgentType is allowed, the id, and then the caller's attributes copied in after those three
     * fixed lines; for example, one extra attribute gives a four line record.
     */
    private static void add(LDAPConnection connection, String type, String name, String... attributes)
            throws Exception {
        String[] ldif = new String[attributes.length + 3];
        ldif[0] = "dn: id=" + name + ",ou=" + type + "," + ROOT;
        ldif[1] = "objectClass: extensibleObject";
        ldif[2] = "id: " + name;
        System.arraycopy(attributes, 0, ldif, 3, attributes.length);
        connection.add(ldif);
    }

    /**
     * Uses the same DN form as the add helper, because the expected universal id of each identity
     * is its entry DN.
     */
    private static String uid(String type, String name) {
        return "id=" + name + ",ou=" + type + "," + ROOT;
    }

    @Test
    void namesAndUniversalIds() {
        AMIdentity alice = utils.getAmIdentity(null, "alice", IdType.USER, "/");

        assertEquals(uid("user", "alice"), alice.getUniversalId());
        assertEquals(uid("user", "alice"), IdentityUtils.getDN(alice));
        // getDN is expected to return the identity's given universal id unchanged, even when that
        // id names no seeded entry.
        assertEquals("cn=x", IdentityUtils.getDN(new AMIdentity("cn=x", null, "alice", IdType.USER, "/")));
        // Here the realm is passed as the root suffix rather than as "/".
        assertEquals(uid("agent", "j2ee"), utils.getUniversalId("j2ee", IdType.AGENT, ROOT));
        assertEquals("alice", utils.getIdentityName(uid("user", "alice")));
        // A DN that is not in universal id form, and a null one, both give null rather than an
        // exception.
        assertNull(utils.getIdentityName("cn=not,dc=a,dc=universal,dc=id"));
        assertNull(utils.getIdentityName(null));
    }

    @Test
    void universalIdThroughAuthD() {
        assertEquals(Optional.of(uid("user", "alice")), utils.getUniversalId("alice", "/", IdType.USER));
        assertEquals(Optional.empty(), utils.getUniversalId("nobody", "/", IdType.USER));
        // A wildcard that would match carol, an unknown realm, an empty name and a null realm all
        // give an empty Optional instead of failing.
        assertEquals(Optional.empty(), utils.getUniversalId("car*", "/", IdType.USER));
        assertEquals(Optional.empty(), utils.getUniversalId("alice", "/nosuchrealm", IdType.USER));
        assertEquals(Optional.empty(), utils.getUniversalId("", "/", IdType.USER));
        assertEquals(Optional.empty(), utils.getUniversalId("alice", null, IdType.USER));
    }

    @Test
    void caspaOrJaspaTokens() {
        // Only Application tokens whose universal id names a J2EE or Web agent count; an OAuth2
        // client, an absent agent, a null id, a DataStore token and a null token all give false.
        assertTrue(IdentityUtils.isCASPAorJASPA(token("Application", uid("agent", "j2ee"))));
        assertTrue(IdentityUtils.isCASPAorJASPA(token("Application", uid("agent", "web"))));
        assertFalse(IdentityUtils.isCASPAorJASPA(token("Application", uid("agent", "client"))));
        assertFalse(IdentityUtils.isCASPAorJASPA(token("Application", uid("agent", "missing"))));
        assertFalse(IdentityUtils.isCASPAorJASPA(token("Application", null)));
        assertFalse(IdentityUtils.isCASPAorJASPA(token("DataStore", uid("agent", "j2ee"))));
        assertFalse(IdentityUtils.isCASPAorJASPA(null));
    }

    @Test
    void findsExactlyOneActiveIdentity() throws Exception {
        // Two mail values at once: with OR alice matches, while the call without a modifier
        // expects no identity.
        Map<String, Set<String>> eitherMail = Map.of("mail", Set.of("a@example.com", "x@example.com"));
        assertEquals(uid("user", "alice"), utils.findActiveIdentity(root, IdType.USER,
                Map.of("mail", Set.of("a@example.com"))).get().getUniversalId());
        assertEquals(uid("user", "alice"), utils.findActiveIdentity(root, IdType.USER, eitherMail,
                IdSearchOpModifier.OR).get().getUniversalId());
        assertFalse(utils.findActiveIdentity(root, IdType.USER, eitherMail).isPresent());
        assertFalse(utils.findActiveIdentity(root, IdType.USER, Map.of("mail", Set.of("b@example.com"))).isPresent());
        assertFalse(utils.findActiveIdentity(root, IdType.USER, Map.of("sn", Set.of("same"))).isPresent());
        assertFalse(utils.findActiveIdentity(root, IdType.USER, Map.of("mail", Set.of("z@example.com"))).isPresent());
    }

    @Test
    void searchIsCachedUntilItsIdentityCanNoLongerBeRead() throws Exception {
        Map<String, Set<String>> search = Map.of("mail", Set.of("e@example.com"));
        try (LDAPConnection connection = LDAPConnections.open()) {
            add(connection, "user", "erin", "mail: e@example.com");
            assertTrue(utils.findActiveIdentity(root, IdType.USER, search).isPresent());
            add(connection, "user", "erin2", "mail: e@example.com");
            assertEquals(uid("user", "erin"),
                    utils.findActiveIdentity(root, IdType.USER, search).get().getUniversalId());
            connection.delete(uid("user", "erin"));
        }
        assertEquals(uid("user", "erin2"),
                utils.findActiveIdentity(root, IdType.USER, search).get().getUniversalId());
    }

    @Test
    void refusesMissingSearchArguments() {
        Map<String, Set<String>> search = Map.of("mail", Set.of("a@example.com"));
        // Any null argument raises NullPointerException, while an empty attribute map raises
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> utils.findActiveIdentity(null, IdType.USER, search));
        assertThrows(NullPointerException.class, () -> utils.findActiveIdentity(root, null, search));
        assertThrows(NullPointerException.class, () -> utils.findActiveIdentity(root, IdType.USER, null));
        assertThrows(IllegalArgumentException.class, () -> utils.findActiveIdentity(root, IdType.USER, Map.of()));
    }

    @Test
    void oauthClientForOriginWithAndWithoutDefaultPort() throws Exception {
        // A user search runs before the client lookups; its result is not checked.
        utils.findActiveIdentity(root, IdType.USER, Map.of("mail", Set.of("a@example.com")));

        // An https URL without a port matches the stored origin that carries :443, and an http URL
        // with :80 matches the stored origin without a port; an unknown host gives empty.
        assertEquals(uid("agent", "client"), utils.getOAuthClientForOrigin(root,
                new URL("https://app.example.com")).get().getUniversalId());
        assertEquals(uid("agent", "client"), utils.getOAuthClientForOrigin(root,
                new URL("https://app.example.com:443")).get().getUniversalId());
        assertEquals(uid("agent", "other"), utils.getOAuthClientForOrigin(root,
                new URL("http://other.example.com:80")).get().getUniversalId());
        assertFalse(utils.getOAuthClientForOrigin(root, new URL("https://nowhere.example.com")).isPresent());
    }

    /**
     * Builds a token that answers only the AuthType and universal identifier properties, returns
     * null for any other property, and uses the universal id as the principal name.
     */
    private static SSOToken token(String authType, String universalId) {
        return new SSOToken() {
            @Override
            public String getProperty(String name) {
                return "AuthType".equals(name) ? authType
                        : "sun.am.UniversalIdentifier".equals(name) ? universalId : null;
            }

            @Override
            public Principal getPrincipal() {
                return () -> universalId;
            }
        };
    }
}
