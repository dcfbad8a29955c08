package org.braledex.openam.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.RootSuffixProvider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SmsDnTest {

    static final String R = RootSuffixProvider.getLdapRootSuffix();

    @Test
    void parsesRealmsAndServicesContainers() {
        SmsDn root = SmsDn.create(R);
        assertTrue(root.isRealmDn());
        assertEquals(Optional.of("/"), root.getRealmPath());
        assertEquals(Optional.of(""), root.getParentRealmPath());
        assertEquals("/", root.getRealmName());

        SmsDn sub = SmsDn.create("o=b,o=a,ou=services," + R);
        assertTrue(sub.isRealmDn());
        assertEquals(List.of("a", "b"), sub.getRealmParts());
        assertEquals(Optional.of("/a/b"), sub.getRealmPath());
        assertEquals(Optional.of("/a"), sub.getParentRealmPath());
        assertEquals("b", sub.getRealmName());
        assertEquals(Optional.of(sub.getId()), sub.getRealmId());
        assertEquals(sub.getId(), SmsDn.create("O=B, o=a,OU=Services," + R).getId());

        assertTrue(DnUtils.isServicesDn("ou=services," + R));
        assertTrue(DnUtils.isServicesDn("ou=services,o=a,ou=services," + R));
        assertFalse(DnUtils.isRealmDn("ou=services," + R));
        assertFalse(DnUtils.isRealmDn("ou=people," + R));
        assertEquals(Optional.empty(), SmsDn.create("ou=services," + R).getRealmId());
        assertEquals(Optional.empty(), SmsDn.create("dc=elsewhere").getRealmPath());
        assertThrows(IllegalArgumentException.class, () -> SmsDn.create("not a dn"));
    }

    @Test
    void parsesSchemasAndConfig() {
        SmsDn schema = SmsDn.create("ou=1.0,ou=svc,ou=services," + R);
        assertTrue(schema.isSchemaDn());
        assertEquals(Optional.of("svc"), schema.getServiceName());
        assertFalse(SmsDn.create("ou=1.0,ou=svc,ou=services,o=a,ou=services," + R).isSchemaDn());

        SmsDn plugin = SmsDn.create("ou=p,ou=iface,ou=1.0,ou=svc,ou=services," + R);
        assertTrue(plugin.isPluginSchemaDn());
        assertFalse(plugin.isSchemaDn());
        assertEquals("iface", plugin.getInterfaceName());
        assertEquals("p", plugin.getPluginSchemaName());

        SmsDn config = SmsDn.create("ou=c,ou=b,ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,o=a,ou=services,"
                + R);
        assertEquals(Optional.of("1.0"), config.getSchemaVersion());
        assertEquals(Optional.of("OrganizationConfig"), config.getSchemaType());
        assertEquals(List.of("default", "b", "c"), config.getSchemaNames());
        assertEquals(List.of("b"), config.getSchemaPath().stream().map(SmsDn::getSubEntityName)
                .collect(Collectors.toList()));
        assertEquals("c", config.getSubEntityName());
        assertEquals(Optional.of("/a"), config.getRealmPath());
        assertFalse(config.isGlobalConfig());
        assertFalse(config.isPluginSchemaDn());
        assertNull(config.getInterfaceName());
        assertTrue(config.isChildOf(SmsDn.create("ou=b,ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,"
                + "o=a,ou=services," + R)));
        assertFalse(config.isChildOf(SmsDn.create("ou=default,ou=OrganizationConfig,ou=1.0,ou=svc,ou=services,"
                + "o=a,ou=services," + R)));
        assertTrue(SmsDn.create("ou=default,ou=GlobalConfig,ou=1.0,ou=svc,ou=services," + R).isGlobalConfig());

        assertTrue(DnUtils.dnContainsService("ou=default,ou=GlobalConfig,ou=1.0,ou=SVC,ou=services," + R, "svc"));
        assertFalse(DnUtils.dnContainsService("ou=svc2,ou=services," + R, "svc"));
        assertFalse(DnUtils.dnContainsService("o=svc,ou=services," + R, "svc"));
        assertNotEquals(config.getId(), schema.getId());
    }
}
