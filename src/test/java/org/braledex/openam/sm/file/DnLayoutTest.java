/*
 * Checks how SMS DNs map to config file paths and what SmsDn parses out of a DN. file() turns a DN
 * into a ConfigFileId, resolves it under the temporary directory and returns the path relative to
 * it, so the expectations read as paths inside the config tree. One test writes three nested
 * entities through ConfigFileSystemHandler and reads them back by id, then reads again after
 * corrupting a file. The other tests check realm, schema, plugin and config parsing,
 * case-insensitive ids and DnUtils' service match.
 */
package org.braledex.openam.sm.file;

import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.sm.DnUtils;
import org.braledex.openam.sm.SmsDn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DnLayoutTest {

    @TempDir
    Path dir;

    private String file(String dn, boolean forSubEntities) {
        // The flag is passed straight to toConfigFileId. For example, the realm DN o=a gives
        // realm/root-a.json when it is true, while the realm DN o=b,o=a gives
        // global/Realms/<id>.json when it is false.
        return dir.relativize(SmsEntryUidTransformer.toConfigFileId(SmsDn.create(dn), forSubEntities).resolve(dir))
                .toString();
    }

    @Test
    void namesFilesByTheDnLayout() {
        String realmId = SmsDn.create("o=b,o=a,ou=services," + R).getId();
        // With forSubEntities false, a realm DN is filed under global/Realms and named by the DN's
        // id.
        assertEquals("global/Realms/" + realmId + ".json", file("o=b,o=a,ou=services," + R, false));
        // With forSubEntities true, realm /a is filed as realm/root-a.json.
        assertEquals("realm/root-a.json", file("o=a,ou=services," + R, true));
        assertEquals("realm/root-a/services.json", file("ou=services,o=a,ou=services," + R, false));
        // A version under the root services entry is schema and goes under global, whereas the
        // bare service DN below goes under realm/root.
        assertEquals("global/svc/1.0.json", file("ou=1.0,ou=svc,ou=services," + R, false));
        assertEquals("realm/root/svc.json", file("ou=svc,ou=services," + R, false));
        assertEquals("realm/root-a/svc/1.0/OrganizationConfig/default.json",
                file("ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,o=a,ou=services," + R, false));
        // The "/" in the RDN value p/q becomes "_", so the value names one file rather than a
        // subdirectory.
        assertEquals("realm/root/svc/1.0/iface/p_q.json", file("ou=p/q,ou=iface,ou=1.0,ou=svc,ou=services," + R, false));
        assertEquals("Lw", SmsEntryUidTransformer.toConfigFileId(SmsDn.create(R), false).getEntityId());
    }

    @Test
    void readsEntitiesAtAndBelowAnId() throws Exception {
        ConfigFileSystemHandler handler = new ConfigFileSystemHandler(dir);
        String group = "ou=default,ou=GlobalConfig,ou=1.0,ou=svc,ou=services," + R;
        // The list is ordered parent first: the group, then child c, then grandchild d under c.
        List<String> dns = List.of(group, "ou=c," + group, "ou=d,ou=c," + group);
        for (String dn : dns) {
            handler.writeConfigEntity(SmsDn.create(dn).toConfigFileId(), new ConfigEntity(new ConfigMetadata(null,
                    "svc", null, dn, null, Set.of("top"), null, null), Map.of()));
        }
        ConfigFileId id = SmsDn.create(group).toConfigFileId();
        // readConfigEntityInstances gives only the direct child c. readConfig gives the entity and
        // all of its descendants, in the order they were written.
        assertEquals(dns.subList(1, 2), handler.readConfigEntityInstances(id).map(e -> e.metadata.uid)
                .collect(Collectors.toList()));
        assertEquals(dns, handler.readConfig(id).map(e -> e.metadata.uid).collect(Collectors.toList()));

        // Overwriting c's file with invalid JSON makes reading the tree fail with
        // SmsFileSystemException. The stream is collected inside assertThrows so that all reading
        // happens there.
        Files.writeString(SmsDn.create(dns.get(1)).toConfigFileId().resolve(dir), "{broken");
        assertThrows(SmsFileSystemException.class, () -> handler.readConfig(id).collect(Collectors.toList()));
    }

    @Test
    void parsesRealms() {
        // The root DN has an empty parent realm path, not an empty Optional.
        assertEquals(Optional.of(""), SmsDn.create(R).getParentRealmPath());
        SmsDn sub = SmsDn.create("o=b,o=a,ou=services," + R);
        assertTrue(sub.isRealmDn());
        assertEquals(Optional.of("/a/b"), sub.getRealmPath());
        assertEquals(Optional.of("/a"), sub.getParentRealmPath());
        assertEquals("b", sub.getRealmName());
        // Ids ignore attribute-name and value case and the space after a comma, so both spellings
        // of realm /a/b share one id.
        assertEquals(sub.getId(), SmsDn.create("O=B, o=a,OU=Services," + R).getId());
        assertNotEquals(sub.getId(), SmsDn.create("o=a,ou=services," + R).getId());
        // A DN outside the services tree has no realm path, while a string that is not a DN at all
        // is refused.
        assertEquals(Optional.empty(), SmsDn.create("dc=elsewhere").getRealmPath());
        assertThrows(IllegalArgumentException.class, () -> SmsDn.create("not a dn"));
    }

    @Test
    void parsesSchemasAndConfig() {
        assertTrue(SmsDn.create("ou=1.0,ou=svc,ou=services," + R).isSchemaDn());
        // The same ou=1.0,ou=svc under a realm's services entry is realm config, not schema.
        assertFalse(SmsDn.create("ou=1.0,ou=svc,ou=services,o=a,ou=services," + R).isSchemaDn());
        SmsDn plugin = SmsDn.create("ou=p,ou=iface,ou=1.0,ou=svc,ou=services," + R);
        assertEquals(List.of("iface", "p"), List.of(plugin.getInterfaceName(), plugin.getPluginSchemaName()));

        String group = "ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,o=a,ou=services," + R;
        SmsDn config = SmsDn.create("ou=c,ou=b," + group);
        assertEquals(Optional.of("OrganizationConfig"), config.getSchemaType());
        // Schema names run from the config group downward: default, then b, then c.
        assertEquals(List.of("default", "b", "c"), config.getSchemaNames());
        assertFalse(config.isPluginSchemaDn() || config.isGlobalConfig());
        assertTrue(config.isChildOf(SmsDn.create("ou=b," + group)));
        // isChildOf holds only for the direct parent: c's parent is ou=b, not the group above it.
        assertFalse(config.isChildOf(SmsDn.create(group)));

        // The service match ignores case (SVC matches svc). The next line shows that o=svc under
        // services does not count as the service.
        assertTrue(DnUtils.dnContainsService("ou=default,ou=GlobalConfig,ou=1.0,ou=SVC,ou=services," + R, "svc"));
        assertFalse(DnUtils.dnContainsService("o=svc,ou=services," + R, "svc"));
    }
}
