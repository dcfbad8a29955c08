/*
 * Tests how SmsWrapperObject splits work between an SMSLdapObject and a FileBasedSmsObject,
 * depending on system settings. With file-based config off, every entry goes to LDAP. With
 * file-based and embedded on, config entries go to files, realms go to both stores, and both
 * listed LDAP services and entries of another data store go to LDAP. With file-based on but
 * embedded off, realms go to files only. With duplicate writes on, both stores get every write and
 * any differences are printed to standard error. assertStores checks each store directly,
 * bypassing the wrapper.
 */
package com.sun.identity.sm;

import static javax.naming.directory.DirContext.ADD_ATTRIBUTE;
import static javax.naming.directory.DirContext.REPLACE_ATTRIBUTE;
import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.braledex.openam.sm.SmsTestSupport.TOKEN;
import static org.braledex.openam.sm.SmsTestSupport.attrs;
import static org.braledex.openam.sm.SmsTestSupport.mod;
import static org.braledex.openam.sm.SmsTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.ldap.SMSLdapObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.directory.ModificationItem;

import org.braledex.directory.TestDirectory;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.sm.FileBasedSmsObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmsWrapperObjectTest {

    /**
     * Names of the system properties that choose the routing; configure sets or clears them.
     */
    static final String FILE_BASED = "com.sun.identity.sm.sms_object_filebased_enabled";
    static final String EMBEDDED = "com.sun.identity.sm.filebased_embedded_enabled";
    static final String DUPLICATE_WRITES = "com.sun.identity.sm.sms_object_duplicate_writes";
    static final String SERVICES = "ou=services," + R;

    @TempDir
    Path dir;
    /**
     * JUnit builds a new test instance per test, so each test gets its own LDAP store object.
     */
    SMSLdapObject ldap = new SMSLdapObject();
    FileBasedSmsObject file;
    SmsWrapperObject wrapper;

    @BeforeAll
    static void startDirectory() throws Exception {
        TestDirectory.start();
    }

    @BeforeEach
    void createStores() throws Exception {
        // The configuration directory is set before the file store is built, so the store built
        // next sees this test's own temporary directory.
        System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, dir.toString());
        file = new FileBasedSmsObject(R);
        wrapper = new SmsWrapperObject(ldap, file);
    }

    @AfterEach
    void clearSettings() throws Exception {
        // All four settings are cleared after each test, including the LDAP service list, and
        // configure also resets the cached flag.
        configure(FILE_BASED, null, EMBEDDED, null, DUPLICATE_WRITES, null, FileBasedConfigServiceList.LDAP_SERVICES,
                null);
    }

    /** Sets (or, for null, clears) each setting and forgets the cached file-based-without-embedded flag. */
    private static void configure(String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            // A null value means remove the property, which is how clearSettings returns to the
            // defaults.
            if (settings[i + 1] == null) {
                System.clearProperty(settings[i]);
            } else {
                System.setProperty(settings[i], settings[i + 1]);
            }
        }
        // The wrapper keeps this flag in a static field once it has been computed. Setting it back
        // to null makes the next call read the settings just changed.
        Field cached = SmsWrapperObject.class.getDeclaredField("isFbcWithoutEmbeddedEnabled");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private void assertStores(String dn, boolean inLdap, boolean inFile) {
        assertEquals(inLdap, ldap.entryExists(TOKEN, uid(dn)), "in LDAP: " + dn);
        assertEquals(inFile, file.entryExists(TOKEN, uid(dn)), "in files: " + dn);
    }

    @Test
    void usesLdapOnlyWhenFileBasedConfigIsOff() throws Exception {
        String node = "ou=woff," + SERVICES;
        wrapper.create(TOKEN, uid(node), attrs("objectclass=top"));
        assertStores(node, true, false);
        // Only objectclass was written, yet the read also shows the ou value taken from the DN.
        assertEquals(attrs("objectclass=top", "ou=woff"), wrapper.read(TOKEN, uid(node)));
        assertTrue(wrapper.subEntries(TOKEN, uid(SERVICES), "*", 0, false, false).contains("woff"));
        wrapper.delete(TOKEN, uid(node));
        assertStores(node, false, false);
    }

    @Test
    void routesByEntryWhenFileBasedConfigIsOn() throws Exception {
        // Both file-based and embedded are on, and "wldap" is named as a service that stays in
        // LDAP.
        configure(FILE_BASED, "true", EMBEDDED, "true", FileBasedConfigServiceList.LDAP_SERVICES, "wldap");
        String config = "ou=won," + SERVICES;
        String realm = "o=wrealm," + SERVICES;
        String inLdapService = "ou=wldap," + SERVICES;
        // This entry carries a data store id other than the default one. The asserts below expect
        // it to go to LDAP only.
        LdapSmsEntryUid otherStore = LdapSmsEntryUid.of("ou=wstore," + SERVICES, DataStoreId.of("other"));
        wrapper.create(TOKEN, uid(config), attrs("objectclass=top"));
        wrapper.create(TOKEN, uid(realm), attrs("objectclass=top"));
        wrapper.create(TOKEN, uid("ou=services," + realm), attrs("objectclass=top"));
        wrapper.create(TOKEN, uid(inLdapService), attrs("objectclass=top"));
        wrapper.create(TOKEN, otherStore, attrs("objectclass=top"));
        // Routing by entry: plain config goes to files only, realms and their services nodes go to
        // both stores, and the listed service and the other store's entry go to LDAP only.
        assertStores(config, false, true);
        assertStores(realm, true, true);
        assertStores("ou=services," + realm, true, true);
        assertStores(inLdapService, true, false);
        assertStores(otherStore.getUid(), true, false);
        assertTrue(wrapper.entryExists(TOKEN, uid(config)) && wrapper.entryExists(TOKEN, otherStore));
        // The listed service is read from LDAP, the only store that holds it.
        assertEquals(attrs("objectclass=top", "ou=wldap"), wrapper.read(TOKEN, uid(inLdapService)));

        // Children of SERVICES are merged from both stores: "won" comes from files and "wldap"
        // from LDAP.
        Set<String> services = wrapper.subEntries(TOKEN, uid(SERVICES), "*", 0, false, false);
        assertTrue(services.containsAll(Set.of("won", "wldap")), services.toString());
        List<String> found = new ArrayList<>();
        wrapper.search(TOKEN, uid(realm), "(objectclass=top)", 0, 0, false, false, Set.of())
                .forEachRemaining(entry -> found.add(entry.getDN()));
        // The realm DN appears twice and its services child once, in this order.
        assertEquals(List.of(realm, realm, "ou=services," + realm), found);

        wrapper.modify(TOKEN, uid(realm), new ModificationItem[] {mod(REPLACE_ATTRIBUTE, "sunKeyValue",
                "sunidentityrepositoryservice-sunOrganizationStatus=Inactive")});
        // A modify through the wrapper reaches both stores, leaving the same sunKeyValue in each.
        assertEquals(file.read(TOKEN, uid(realm)).get("sunKeyValue"), ldap.read(TOKEN, uid(realm)).get("sunKeyValue"));
        wrapper.delete(TOKEN, uid(realm));
        // Deleting a realm through the wrapper removes it from both stores.
        assertStores(realm, false, false);
    }

    @Test
    void keepsRealmsInFilesOnlyWithoutEmbeddedLdap() throws Exception {
        // Embedded stays cleared, so the case where a realm would also go to LDAP does not apply.
        configure(FILE_BASED, "true");
        String realm = "o=wfiles," + SERVICES;
        wrapper.create(TOKEN, uid(realm), attrs("objectclass=top"));
        assertStores(realm, false, true);
        wrapper.delete(TOKEN, uid(realm));
        assertStores(realm, false, false);
    }

    @Test
    void duplicatesWritesAndLogsWhatDiffers() throws Exception {
        configure(FILE_BASED, "true", DUPLICATE_WRITES, "true");
        String node = "ou=wdup," + SERVICES;
        wrapper.create(TOKEN, uid(node), attrs("objectclass=top"));
        assertStores(node, true, true);
        // The change is written to LDAP directly, so the two stores now differ by one objectclass
        // value.
        ldap.modify(TOKEN, uid(node), new ModificationItem[] {mod(ADD_ATTRIBUTE, "objectclass", "ldapOnly")});

        // Standard error is captured because the differences are printed there. The finally block
        // restores it even if an assert fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The value returned lacks ldapOnly, so with duplicate writes on, the read result
            // matches the file store.
            assertEquals(attrs("objectclass=top", "ou=wdup"), wrapper.read(TOKEN, uid(node)));
            String group = "ou=default,ou=OrganizationConfig,ou=1.0," + node;
            // The group and its child are written only to the file store, so a listing of the
            // group differs between the stores.
            file.create(TOKEN, uid(group), attrs("objectclass=top"));
            file.create(TOKEN, uid("ou=wchild," + group), attrs("objectclass=top"));
            // The listing returns the file store's child, even though LDAP has no such entry.
            assertEquals(Set.of("wchild"), wrapper.subEntries(TOKEN, uid(group), "*", 0, false, false));
        } finally {
            System.setErr(err);
        }
        // The read's difference names the value present only in LDAP, marked ADDED, with the file
        // side null.
        assertTrue(log.toString().contains("read ou=wdup,ou=services: /{objectclass}[ldapOnly] ADDED, ldap ldapOnly, file null"), log.toString());
        // The child present only in files is marked REMOVED, with the LDAP side null.
        assertTrue(log.toString().contains("/[wchild] REMOVED, ldap null, file wchild"), log.toString());
        wrapper.delete(TOKEN, uid(node));
        assertStores(node, false, false);
    }
}
