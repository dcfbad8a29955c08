/*
 * Unit checks for the helpers around the file-based config store. They cover file-name sanitising,
 * parsing "name=value" attribute strings into a map, turning a JSON document into a ConfigEntity,
 * reading a DN back from a config file, and per-path read and write locks. Each test stands alone,
 * and the file tests write into a JUnit temporary directory.
 */
package org.braledex.openam.sm.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;

import org.braledex.json.JsonValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigUtilitiesTest {

    @TempDir
    Path dir;

    @Test
    void sanitisesFileNames() {
        // Each of / ? % * : | " < > becomes an underscore, while the backslash is kept.
        assertEquals("a_b_c_d_e_f_g_h_i_j\\k", FilenameUtils.sanitise("a/b?c%d*e:f|g\"h<i>j\\k"));
    }

    @Test
    void parsesLdapAttributeEntries() {
        // Splitting is at the first '='. Repeated names merge into one set, a name without '='
        // gets an empty set, and c=x=y keeps x=y as its value.
        Map<String, Set<String>> attributes = LdapAttributeParser.toAttributeMap(
                new LinkedHashSet<>(List.of("a=1", "b", "a=2", "c=x=y")));

        assertEquals(Map.of("a", Set.of("1", "2"), "b", Set.of(), "c", Set.of("x=y")), attributes);
        // A null input gives an empty map rather than null.
        assertTrue(LdapAttributeParser.toAttributeMap(null).isEmpty());
    }

    @Test
    void transformsJsonToConfigEntity() {
        ConfigEntity full = JsonToConfigEntityTransformer.transform(JsonValue.json(Map.of(
                "metadata", Map.of("realm", "/", "uid", "ou=a,dc=x", "objectClass", List.of("top"),
                        "pathParams", Map.of("p", "v"), "ou", List.of("a")),
                "data", Map.of("k", "v"))));
        assertEquals("/", full.metadata.realm);
        assertEquals("ou=a,dc=x", full.metadata.uid);
        // No entityId key is given, so it stays null, while the JSON lists for objectClass and ou
        // arrive as sets.
        assertNull(full.metadata.entityId);
        assertEquals(Set.of("top"), full.metadata.objectClass);
        assertEquals(Map.of("p", "v"), full.metadata.pathParams);
        assertEquals(Set.of("a"), full.metadata.ou);
        assertEquals(Map.of("k", "v"), full.data);

        // With an empty metadata object, uid and objectClass stay null, but pathParams and data
        // default to empty maps.
        ConfigEntity bare = JsonToConfigEntityTransformer.transform(JsonValue.json(Map.of("metadata", Map.of())));
        assertNull(bare.metadata.uid);
        assertNull(bare.metadata.objectClass);
        assertTrue(bare.metadata.pathParams.isEmpty());
        assertTrue(bare.data.isEmpty());
    }

    @Test
    void readsDnFromConfigFile() throws Exception {
        File good = Files.writeString(dir.resolve("good.json"), "{\"metadata\":{\"uid\":\"ou=a,dc=x\"}}").toFile();
        File noUid = Files.writeString(dir.resolve("nouid.json"), "{\"metadata\":{}}").toFile();
        File malformed = Files.writeString(dir.resolve("bad.json"), "{not json").toFile();

        assertEquals("ou=a,dc=x", FileMonitorUtils.getDnFromFile(good));
        // A missing uid, malformed JSON and a missing file all give null instead of throwing.
        assertNull(FileMonitorUtils.getDnFromFile(noUid));
        assertNull(FileMonitorUtils.getDnFromFile(malformed));
        assertNull(FileMonitorUtils.getDnFromFile(dir.resolve("missing.json").toFile()));
    }

    @Test
    void writeLockOnPathExcludesReaders() throws Exception {
        // The path does not need to exist, because the lock is looked up by the path value alone.
        Lock write = FileLocks.getWriteLock(Paths.get("/config/a.json"));
        write.lock();
        try {
            // supplyAsync runs the read attempt on a pool thread, so the test checks exclusion
            // between different threads while this thread holds the write lock.
            assertFalse(CompletableFuture.supplyAsync(() -> tryRead("/config/a.json")).get());
        } finally {
            // The unlock sits in finally so that a failed assertion cannot leave this path
            // write-locked for the check that follows.
            write.unlock();
        }
        assertTrue(CompletableFuture.supplyAsync(() -> tryRead("/config/a.json")).get());
    }

    private static boolean tryRead(String path) {
        Lock read = FileLocks.getReadLock(Paths.get(path));
        // tryLock returns false at once instead of blocking behind the writer. The lock is
        // released only if it was actually taken.
        boolean locked = read.tryLock();
        if (locked) {
            read.unlock();
        }
        return locked;
    }
}
