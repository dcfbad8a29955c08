/*
 * Tests the file-backed configuration store, pointing the configuration directory property at a
 * fresh temporary directory and building a new store on root R before each test. Tests create,
 * read, modify, delete, list and search entries addressed by DNs under R. A second store on the
 * same directory shows that changes persist on disk. Other tests check that schema writes notify
 * service listeners, that the store's file watcher reports entries added or files changed on disk,
 * and that the watcher picks up directories that appear inside a tree moved into its watched root.
 */
package org.braledex.openam.sm;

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

import com.iplanet.services.naming.ServiceListeners;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsEntryUid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.directory.ModificationItem;
import javax.naming.event.NamingEvent;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.sm.file.FileBasedConfigConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBasedSmsObjectTest {

    /**
     * GROUP is a config group entry under service fbsvc version 1.0; ALIAS and STATUS are the key
     * prefixes of key-value attribute strings.
     */
    static final String SERVICES = "ou=services," + R;
    static final String GROUP = "ou=default,ou=OrganizationConfig,ou=1.0,ou=fbsvc," + SERVICES;
    static final String ALIAS = "sunidentityrepositoryservice-sunOrganizationAliases=";
    static final String STATUS = "sunidentityrepositoryservice-sunOrganizationStatus=";

    @TempDir
    Path dir;
    FileBasedSmsObject sms;

    @BeforeEach
    void start() throws Exception {
        // The property is set before the store is built, and the watcher test finds the store's
        // files under this directory.
        System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, dir.toString());
        sms = new FileBasedSmsObject(R);
    }

    @Test
    void writesRootEntriesOnFirstStartAndKeepsThemOnRestart() throws Exception {
        // A new store already holds the root entry and the services entry.
        assertEquals(Set.of("domain", "top"), sms.read(TOKEN, uid(R)).get("objectclass"));
        assertEquals(Set.of("services"), sms.read(TOKEN, uid(SERVICES)).get("ou"));

        sms.modify(TOKEN, uid(R), new ModificationItem[] {
                mod(REPLACE_ATTRIBUTE, "sunKeyValue", STATUS + "Inactive")});
        // A second store on the same directory reads the change, so the modification was written
        // to disk.
        assertEquals(Set.of(STATUS + "Inactive"), new FileBasedSmsObject(R).read(TOKEN, uid(R)).get("sunKeyValue"));
    }

    @Test
    void createsModifiesAndDeletesEntries() throws Exception {
        String node = "ou=fbsvc," + SERVICES;
        // The ou value of the entry's own DN is added to the given attributes, so the read shows
        // both fbsvc and x.
        sms.create(TOKEN, uid(node), attrs("objectclass=top", "objectclass=sunServiceComponent", "ou=x"));
        assertEquals(attrs("objectclass=top", "objectclass=sunServiceComponent", "ou=fbsvc", "ou=x"),
                sms.read(TOKEN, uid(node)));

        // Removing ou with no values drops x but keeps fbsvc, the value from the entry's own DN.
        sms.modify(TOKEN, uid(node), new ModificationItem[] {
                mod(ADD_ATTRIBUTE, "objectclass", "extra"), mod(REMOVE_ATTRIBUTE, "ou")});
        assertEquals(Map.of("objectclass", Set.of("top", "sunServiceComponent", "extra"), "ou", Set.of("fbsvc")),
                sms.read(TOKEN, uid(node)));
        // An unknown modification operation and a change to an entry that does not exist both
        // raise SMSException.
        assertThrows(SMSException.class, () -> sms.modify(TOKEN, uid(node), new ModificationItem[] {unknownMod()}));
        assertThrows(SMSException.class, () -> sms.modify(TOKEN, uid("ou=missing," + SERVICES),
                new ModificationItem[] {mod(ADD_ATTRIBUTE, "ou", "y")}));

        sms.delete(TOKEN, uid(node));
        assertFalse(sms.entryExists(TOKEN, uid(node)));

        String realm = "o=a," + SERVICES;
        sms.create(TOKEN, uid(realm), attrs("objectclass=sunRealmService"));
        sms.create(TOKEN, uid("ou=services," + realm), attrs("objectclass=top"));
        // Deleting the realm also removes the entry created beneath it.
        sms.delete(TOKEN, uid(realm));
        assertFalse(sms.entryExists(TOKEN, uid(realm)));
        assertFalse(sms.entryExists(TOKEN, uid("ou=services," + realm)));
    }

    @Test
    void listsAndSearchesEntries() throws Exception {
        sms.create(TOKEN, uid("ou=fbsvc," + SERVICES), attrs("objectclass=top"));
        sms.create(TOKEN, uid("ou=other," + SERVICES), attrs("objectclass=top"));
        sms.create(TOKEN, uid(GROUP), attrs("objectclass=top"));
        // Each item is name:serviceId; the last one splits into "d,ou=b" and "sub", so d is nested
        // under b rather than placed directly in the group.
        for (String child : List.of("b:sub", "A:sub", "c:other", "d,ou=b:sub")) {
            String[] nameAndId = child.split(":");
            sms.create(TOKEN, uid("ou=" + nameAndId[0] + "," + GROUP), attrs("sunserviceID=" + nameAndId[1]));
        }
        assertEquals(Set.of("fbsvc", "other"), sms.subEntries(TOKEN, uid(SERVICES), "*", 0, false, false));
        // With both flags set, the direct children come back in order A, b, c, with case ignored;
        // d is deeper, so it is not listed.
        assertEquals(List.of("A", "b", "c"), new ArrayList<>(sms.subEntries(TOKEN, uid(GROUP), "*", 0, true, true)));
        // The filter B matches child b, so the name match ignores case.
        assertEquals(Set.of("b"), sms.subEntries(TOKEN, uid(GROUP), "B", 0, false, false));
        // Only direct children with service id sub are returned, so c and the deeper d are left
        // out.
        assertEquals(Set.of("A", "b"), sms.schemaSubEntries(TOKEN, uid(GROUP), "*", "sub", 0, false, false));

        // Search goes through the subtree, so the nested d is found along with A and b.
        assertEquals(Set.of("A", "b", "d"), sms.search(TOKEN, uid(GROUP), "(sunserviceID=sub)", 0, 0, false, false));
        List<String> dns = new ArrayList<>();
        // This overload yields data entries that carry full DNs rather than bare names.
        sms.search(TOKEN, uid(GROUP), "(sunserviceID=other)", 0, 0, false, false, Set.of())
                .forEachRemaining((SMSDataEntry entry) -> dns.add(entry.getDN()));
        assertEquals(List.of("ou=c," + GROUP), dns);
    }

    @Test
    void findsRealmsByNameAndAlias() throws Exception {
        String a = "o=a," + SERVICES;
        String b = "o=b," + a;
        sms.create(TOKEN, uid(a), attrs("objectclass=top", "sunxmlKeyValue=" + ALIAS + "a.example"));
        sms.create(TOKEN, uid(b), attrs("objectclass=top"));

        // Results are full DNs and include the starting root; the recursive call also reaches the
        // nested realm b.
        assertEquals(Set.of(R, a), sms.searchSubOrgNames(TOKEN, uid(R), "*", 0, false, false, false));
        assertEquals(Set.of(R, a, b), sms.searchSubOrgNames(TOKEN, uid(SERVICES), "*", 0, false, false, true));
        // The realm is matched through its alias value, and the alias none matches no realm.
        assertEquals(Set.of(a), sms.searchOrganizationNames(TOKEN, uid(SERVICES), 0, false, false,
                "sunIdentityRepositoryService", "sunOrganizationAliases", Set.of("a.example", "none")));
    }

    @Test
    void keepsSchemasInMemoryAndNotifiesServiceListeners() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        // The listener registers under FBSVC while the DNs use fbsvc, and the two schema creates
        // that follow are expected to fire it twice.
        InjectorHolder.getInstance(ServiceListeners.class).forService("FBSVC").onConfigurationChange(changes::incrementAndGet);

        sms.create(TOKEN, uid("ou=1.0,ou=fbsvc," + SERVICES), attrs("sunServiceSchema=<Schema/>"));
        sms.create(TOKEN, uid("ou=p,ou=iface,ou=1.0,ou=fbsvc," + SERVICES), attrs("sunPluginSchema=<P/>"));
        assertEquals(Set.of("<Schema/>"), sms.read(TOKEN, uid("ou=1.0,ou=fbsvc," + SERVICES)).get("sunServiceSchema"));
        assertEquals(Set.of("<P/>"),
                sms.read(TOKEN, uid("ou=p,ou=iface,ou=1.0,ou=fbsvc," + SERVICES)).get("sunPluginSchema"));
        assertEquals(2, changes.get());
    }

    @Test
    void tellsTheListenerOfFilesChangedOnDisk() throws Exception {
        // The watcher property is set before the watched store is built and cleared in the finally
        // block, so stores in later tests do not watch.
        System.setProperty(FileBasedConfigConstants.FILESYSTEM_WATCHER_ENABLED, "true");
        try {
            FileBasedSmsObject watched = new FileBasedSmsObject(R);
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            watched.registerCallbackHandler((SmsEntryUid uid, int type) -> events.add(type + " " + uid.getUid()));
            String node = "ou=watched," + SERVICES;
            watched.create(TOKEN, uid(node), attrs("objectclass=top"));
            // The store's own create is reported as an added object carrying the entry DN.
            awaitEvent(events, NamingEvent.OBJECT_ADDED + " " + node);

            // The entry lives in realm/root/watched.json; rewriting the file on disk must be
            // reported as a change to the same DN.
            Path file = dir.resolve("realm/root/watched.json");
            Files.writeString(file, Files.readString(file).replace("\"top\"", "\"changed\""));
            awaitEvent(events, NamingEvent.OBJECT_CHANGED + " " + node);
        } finally {
            System.clearProperty(FileBasedConfigConstants.FILESYSTEM_WATCHER_ENABLED);
        }
    }

    @Test
    void watchesDirectoriesCreatedWhileTheirParentIsRegistered() throws Exception {
        WatcherServiceFileEventManager watcher = new WatcherServiceFileEventManager();
        watcher.start(dir.resolve("watched"));
        Path moving = dir.resolve("moving");
        for (String name : List.of("d1", "d2")) {
            Files.createDirectories(moving.resolve(name));
            // Each file's metadata uid is what the callback receives.
            Files.writeString(moving.resolve(name + "/f.json"), "{\"metadata\": {\"uid\": \"ou=" + name + "\"}}");
        }
        Path moved = dir.resolve("watched/moved");
        Set<String> seen = ConcurrentHashMap.newKeySet();
        watcher.setCallbackHandler((SmsEntryUid uid, int type) -> {
            // Each directory's file, when first seen, makes a directory in the other one, which may not be
            // watched yet.
            String other = Map.of("ou=d1", "d2", "ou=d2", "d1").get(uid.getUid());
            // The set's add succeeds only on first sighting, so each uid triggers at most one
            // write; the new entries map to no other directory, so only four uids can ever be
            // seen.
            if (seen.add(uid.getUid()) && other != null) {
                try {
                    Files.writeString(Files.createDirectories(moved.resolve(other + "/new")).resolve("x.json"),
                            "{\"metadata\": {\"uid\": \"ou=new," + other + "\"}}");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        // The move brings both directories into the watched tree at once.
        Files.move(moving, moved);
        // Polls every 100 ms, for at most about ten seconds, until all four uids have been seen.
        for (int wait = 0; wait < 100 && seen.size() < 4; wait++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of("ou=d1", "ou=d2", "ou=new,d1", "ou=new,d2"), seen);
    }

    /**
     * Skips unrelated events until the expected one arrives; each poll waits up to ten seconds,
     * and a timed-out poll returns null, which fails the assertion.
     */
    private static void awaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException {
        for (String event = events.poll(10, TimeUnit.SECONDS); !expected.equals(event);
                event = events.poll(10, TimeUnit.SECONDS)) {
            assertTrue(event != null, "no event " + expected);
        }
    }
}
