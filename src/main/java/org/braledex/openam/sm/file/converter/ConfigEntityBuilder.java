/*
 * Collects an SmsDn plus an optional service id, object classes, ou values and data, and build()
 * then derives the entity metadata from the dn. Each setter returns the builder so calls can
 * chain, in any order, before build(); values that are never set keep their defaults. The static
 * helpers derive a ConfigType from the dn's service name and pull the object class set out of an
 * attribute map.
 */
package org.braledex.openam.sm.file.converter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigFileId;
import org.braledex.openam.sm.file.ConfigMetadata;
import org.braledex.openam.sm.file.ConfigType;

/**
 * A builder to build the relevant field of a {@link ConfigEntity}.
 */
@SuppressWarnings("unused")
class ConfigEntityBuilder {

    private final SmsDn smsDn;
    private Map<String, Object> data;
    private String sunServiceId = null;
    /**
     * Object class and ou default to empty sets and sunServiceId to null, while data stays null
     * unless data() is called.
     */
    private Set<String> objectClass = new HashSet<>();
    private Set<String> ou = new HashSet<>();

    ConfigEntityBuilder(SmsDn smsDn) {
        this.smsDn = smsDn;
    }

    ConfigEntityBuilder sunServiceId(String sunServiceId) {
        this.sunServiceId = sunServiceId;
        return this;
    }

    ConfigEntityBuilder objectClass(Set<String> objectClass) {
        this.objectClass = objectClass;
        return this;
    }

    ConfigEntityBuilder ou(Set<String> ou) {
        this.ou = ou;
        return this;
    }

    public ConfigEntityBuilder data(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    /**
     * Creates the {@link ConfigEntity}.
     *
     * @return The {@link ConfigEntity}.
     */
    public ConfigEntity build() {
        ConfigEntity configEntity = new ConfigEntity();
        // Metadata is computed from the field values current at build time, so a setter called
        // after build() affects only later builds.
        configEntity.metadata = getConfigMetadata(smsDn, sunServiceId, ou);
        configEntity.data = data;
        return configEntity;
    }

    private ConfigMetadata getConfigMetadata(SmsDn smsDn, String sunServiceId, Set<String> ou) {
        ConfigMetadata metadata = new ConfigMetadata();
        ConfigFileId configFileId = smsDn.toConfigFileId();
        metadata.entityType = smsDn.getServiceName().orElse("");
        metadata.entityId = configFileId.getEntityId();
        // Global config and schema dns get a null realm; any other dn uses its realm path, or ""
        // when it has none.
        metadata.realm = smsDn.isGlobalConfig() || smsDn.isSchemaDn() ? null : smsDn.getRealmPath().orElse("");
        metadata.uid = String.valueOf(smsDn.getDn());
        metadata.sunServiceID = sunServiceId;
        metadata.objectClass = objectClass;
        metadata.ou = ou;
        return metadata;
    }

    /**
     * Sets the data needed to create the config type.
     *
     * @param dn    The dn for the config.
     * @param collection    Whether the config entity represents a collection or not.
     * @return The config type.
     */
    public static ConfigType getConfigType(SmsDn dn, boolean collection) {
        ConfigType type = new ConfigType();
        type.id = dn.getServiceName().orElse("");
        type.name = dn.getServiceName().orElse("");
        type.collection = collection;
        return type;
    }

    public static Set<String> getObjectClass(Map<String, Set<String>> attributes) {
        // Only the lower-case "objectclass" key is looked up, and a missing key yields a new empty
        // set.
        return attributes.getOrDefault("objectclass", new HashSet<>());
    }
}
