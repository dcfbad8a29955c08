package org.braledex.openam.sm.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.RootSuffixProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.sm.SmsDn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {

    static final String R = RootSuffixProvider.getLdapRootSuffix();

    @TempDir
    Path dir;

    private String file(String dn, boolean forSubEntities) {
        return dir.relativize(SmsEntryUidTransformer.toConfigFileId(SmsDn.create(dn), forSubEntities).resolve(dir))
                .toString();
    }

    @Test
    void namesFilesByTheDnLayout() {
        String realmId = SmsDn.create("o=b,o=a,ou=services," + R).getId();
        assertEquals("global/Realms/" + realmId + ".json", file("o=b,o=a,ou=services," + R, false));
        assertEquals("realm/root-a.json", file("o=a,ou=services," + R, true));
        assertEquals("realm/root-a/services.json", file("ou=services,o=a,ou=services," + R, false));
        assertEquals("global/svc/1.0.json", file("ou=1.0,ou=svc,ou=services," + R, false));
        assertEquals("realm/root/svc.json", file("ou=svc,ou=services," + R, false));
        assertEquals("realm/root-a/svc/1.0/OrganizationConfig/default.json",
                file("ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,o=a,ou=services," + R, false));
        assertEquals("realm/root/svc/1.0/iface/p_q.json", file("ou=p/q,ou=iface,ou=1.0,ou=svc,ou=services," + R, false));
        assertEquals("Lw", SmsEntryUidTransformer.toConfigFileId(SmsDn.create(R), false).getEntityId());
    }

    @Test
    void storesEntitiesAndListsRealms() throws Exception {
        ConfigFileSystemHandler handler = new ConfigFileSystemHandler(dir);
        String base = "ou=services," + R;
        for (String realm : List.of(R, "o=a," + base, "o=b,o=a," + base)) {
            handler.writeConfigEntity(SmsDn.create(realm).toConfigFileId(), entity(realm, null, "x"));
        }
        assertEquals(Set.of(R, "o=a," + base, "o=b,o=a," + base), new RealmHandler(base, handler).getRealms());
        assertTrue(ConfigFileRealmUtilities.isChildRealm(R, "o=a," + base));
        assertTrue(ConfigFileRealmUtilities.isChildRealm("o=a," + base, "o=b,o=a," + base));
        assertFalse(ConfigFileRealmUtilities.isChildRealm(R, "o=b,o=a," + base));

        String group = "ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services," + R;
        SmsDn groupDn = SmsDn.create(group);
        SmsDn child = SmsDn.create("ou=c," + group);
        handler.writeConfigEntity(groupDn.toConfigFileId(), entity(group, null, "svc"));
        handler.writeConfigEntity(child.toConfigFileId(), entity("ou=c," + group, "sub", "svc"));
        handler.writeConfigEntity(SmsDn.create("ou=svc2," + base).toConfigFileId(),
                entity("ou=svc2," + base, null, "svc2"));

        assertEquals("sub", handler.readSubSchemaName(child.toConfigFileId()));
        assertNull(handler.readSubSchemaName(SmsDn.create("ou=d," + group).toConfigFileId()));
        assertEquals(List.of("ou=c," + group), handler.readConfigEntityInstances(groupDn.toConfigFileId())
                .map(e -> e.metadata.uid).collect(Collectors.toList()));
        assertEquals(List.of(group, "ou=c," + group), handler.readConfig(groupDn.toConfigFileId())
                .map(e -> e.metadata.uid).collect(Collectors.toList()));
        assertEquals(Set.of("svc", "svc2"), handler.listServices(SmsDn.create(base).toConfigFileIdForSubEntities()));

        Files.writeString(child.toConfigFileId().resolve(dir), "{broken");
        assertThrows(SmsFileSystemException.class,
                () -> handler.readConfig(groupDn.toConfigFileId()).collect(Collectors.toList()));

        handler.delete(groupDn.toConfigFileId());
        assertFalse(handler.exists(child.toConfigFileId()));
        assertFalse(handler.exists(groupDn.toConfigFileId()));
    }

    @Test
    void givesRealmAttributesBack() {
        ConfigEntity realm = new ConfigEntity(new ConfigMetadata(), Map.of("active", false, "aliases", List.of("x")));
        assertEquals(Map.of("sunKeyValue", Set.of("sunidentityrepositoryservice-sunOrganizationStatus=Inactive"),
                "sunxmlKeyValue", Set.of("sunidentityrepositoryservice-sunOrganizationAliases=x")),
                ConfigFileRealmUtilities.getRealmData(realm));
    }

    private static ConfigEntity entity(String dn, String sunServiceId, String service) {
        SmsDn smsDn = SmsDn.create(dn);
        return new ConfigEntity(new ConfigMetadata(smsDn.getRealmPath().orElse(null), service,
                smsDn.toConfigFileId().getEntityId(), dn, sunServiceId, Set.of("top"), null, null), Map.of());
    }
}
