/*
 * Tests SMSLdapObject on its own against the shared test directory. The first case writes, reads,
 * modifies, lists, searches and deletes a small config tree while a listener records events. The
 * second finds realms by name, at one level or at all levels, and by alias. The third expects
 * refusals and failures for a missing parent, an unknown modification, and a server that cannot be
 * reached.
 */
package com.sun.identity.sm.ldap;

import static javax.naming.directory.DirContext.ADD_ATTRIBUTE;
import static javax.naming.directory.DirContext.REMOVE_ATTRIBUTE;
import static javax.naming.directory.DirContext.REPLACE_ATTRIBUTE;
import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.braledex.openam.sm.SmsTestSupport.TOKEN;
import static org.braledex.openam.sm.SmsTestSupport.attrs;
import static org.braledex.openam.sm.SmsTestSupport.mod;
import static org.braledex.openam.sm.SmsTestSupport.uid;
import static org.braledex.openam.sm.SmsTestSupport.unknownMod;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.services.ldap.LDAPConnections;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.directory.ModificationItem;

import org.braledex.directory.TestDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SMSLdapObjectTest {

    static final String SERVICES = "ou=services," + R;
    /**
     * The deepest shared parent of the test entries; its four ancestors are created first in the
     * loop below.
     */
    static final String GROUP = "ou=default,ou=OrganizationConfig,ou=1.0,ou=ldapsvc," + SERVICES;

    @BeforeAll
    static void startDirectory() throws Exception {
        TestDirectory.start();
    }

    @Test
    void storesEntriesAndTellsTheListener() throws Exception {
        SMSLdapObject ldap = new SMSLdapObject();
        List<String> events = new ArrayList<>();
        // Each event is recorded as its numeric type followed by the DN, so the later asserts can
        // compare plain strings.
        ldap.registerCallbackHandler((uid, type) -> events.add(type + " " + uid.getUid()));
        String node = "ou=ldapsvc," + SERVICES;
        // Parents are created before children; the directory refuses a child whose parent is
        // missing, as refusesWhatTheDirectoryRefuses shows.
        for (String dn : List.of(node, "ou=1.0," + node, "ou=OrganizationConfig,ou=1.0," + node, GROUP)) {
            ldap.create(TOKEN, uid(dn), attrs("objectclass=top"));
        }
        for (String child : List.of("b:sub", "A:sub", "c:other")) {
            // Each "name:id" pair gives the child's ou and its sunserviceID; "A" is upper case so
            // ordering and matching can be checked across case.
            String[] nameAndId = child.split(":");
            ldap.create(TOKEN, uid("ou=" + nameAndId[0] + "," + GROUP),
                    attrs("objectclass=top", "sunserviceID=" + nameAndId[1], "sunKeyValue=k=" + nameAndId[0]));
        }
        String b = "ou=b," + GROUP;
        // The stored entry gains the ou value from its DN.
        assertEquals(attrs("objectclass=top", "sunserviceID=sub", "sunKeyValue=k=b", "ou=b"), ldap.read(TOKEN, uid(b)));
        // Three changes in one call: a second sunKeyValue is added, sunxmlKeyValue is created by
        // the replace, and sunserviceID is removed.
        ldap.modify(TOKEN, uid(b), new ModificationItem[] {mod(ADD_ATTRIBUTE, "sunKeyValue", "k=2"),
                mod(REPLACE_ATTRIBUTE, "sunxmlKeyValue", "x=1"), mod(REMOVE_ATTRIBUTE, "sunserviceID")});
        assertEquals(attrs("objectclass=top", "sunKeyValue=k=b", "sunKeyValue=k=2", "ou=b", "sunxmlKeyValue=x=1"),
                ldap.read(TOKEN, uid(b)));

        // Among A, b and c, with a count of 2 and the flags shown, the result is c then b:
        // descending order, and A falls outside the count.
        assertEquals(List.of("c", "b"), new ArrayList<>(ldap.subEntries(TOKEN, uid(GROUP), "*", 2, true, false)));
        // Only children whose sunserviceID is "sub" are returned. b lost its sunserviceID in the
        // modify above, so only A is left.
        assertEquals(Set.of("A"), ldap.schemaSubEntries(TOKEN, uid(GROUP), "*", "sub", 0, false, false));
        // The search returns the names of matching entries; only b has the value k=2.
        assertEquals(Set.of("b"), ldap.search(TOKEN, uid(node), "(sunKeyValue=k=2)", 0, 0, false, false));
        List<SMSDataEntry> found = new ArrayList<>();
        // The attribute set lists attributes to leave out: entry c comes back without its
        // sunKeyValue.
        ldap.search(TOKEN, uid(node), "(sunserviceID=other)", 0, 0, false, false, Set.of("sunKeyValue"))
                .forEachRemaining(found::add);
        assertEquals(List.of(new SMSDataEntry("ou=c," + GROUP, attrs("objectclass=top", "sunserviceID=other",
                "ou=c"))), found);

        // The node still has children, and deleting it removes the whole subtree.
        ldap.delete(TOKEN, uid(node));
        assertFalse(ldap.entryExists(TOKEN, uid(node)));
        // The first event recorded is the creation of the top node.
        assertEquals("0 " + node, events.get(0));
        // The last two events concern b and then the node, so children are handled before their
        // parent on delete.
        assertEquals(List.of("3 " + b, "1 " + node), events.subList(events.size() - 2, events.size()));
    }

    @Test
    void findsRealmsByNameAndAlias() throws Exception {
        SMSLdapObject ldap = new SMSLdapObject();
        String a = "o=la," + SERVICES;
        String b = "o=lb," + a;
        // Realm la carries an alias in sunxmlKeyValue, and realm lb is nested under it.
        ldap.create(TOKEN, uid(a), attrs("objectclass=top", "sunxmlKeyValue="
                + "sunidentityrepositoryservice-sunOrganizationAliases=la.example"));
        ldap.create(TOKEN, uid(b), attrs("objectclass=top"));

        // With the last flag false, only direct children of the root match, so the nested realm is
        // missing.
        Set<String> topLevel = ldap.searchSubOrgNames(TOKEN, uid(R), "l*", 0, false, false, false);
        assertTrue(topLevel.contains(a) && !topLevel.contains(b));
        // With the last flag true, the search goes down every level and finds both realms.
        assertEquals(Set.of(a, b), ldap.searchSubOrgNames(TOKEN, uid(R), "l*", 0, false, false, true));
        // The alias value finds the realm by its service attribute, without its name.
        assertEquals(Set.of(a), ldap.searchOrganizationNames(TOKEN, uid(R), 0, false, false,
                "sunIdentityRepositoryService", "sunOrganizationAliases", Set.of("la.example")));
    }

    @Test
    void refusesWhatTheDirectoryRefuses() throws Exception {
        SMSLdapObject ldap = new SMSLdapObject();
        // The parent "ou=nowhere" does not exist, so create fails.
        assertThrows(SMSException.class, () -> ldap.create(TOKEN, uid("ou=x,ou=nowhere," + R), attrs("ou=x")));
        assertThrows(SMSException.class, () -> ldap.modify(TOKEN, uid(SERVICES), new ModificationItem[] {unknownMod()}));
        // Listing under a missing entry gives an empty set rather than an exception.
        assertEquals(Set.of(), ldap.subEntries(TOKEN, uid("ou=nowhere," + R), "*", 0, false, false));

        // The port set by TestDirectory.start is saved so the finally block can put it back.
        String port = System.getProperty(LDAPConnections.PORT);
        System.setProperty(LDAPConnections.PORT, "1");
        try {
            // An object built while the port points at 1 cannot reach the server. entryExists
            // reports false, but read throws.
            SMSLdapObject unreachable = new SMSLdapObject();
            assertFalse(unreachable.entryExists(TOKEN, uid(R)));
            assertThrows(SMSException.class, () -> unreachable.read(TOKEN, uid(R)));
        } finally {
            System.setProperty(LDAPConnections.PORT, port);
        }
    }
}
