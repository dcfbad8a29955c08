package org.braledex.openam.sm.file;

import java.util.Map;

/**
 * The content of one configuration file: its metadata and its attribute data.
 */
public class ConfigEntity {

    /**
     * These are public mutable fields for JSON binding; both are null on an entity built with the
     * empty constructor.
     */
    public ConfigMetadata metadata;
    public Map<String, Object> data;

    /**
     * Constructs an empty entity, for JSON binding.
     */
    public ConfigEntity() {
    }

    /**
     * Constructs an entity.
     *
     * @param metadata the metadata.
     * @param data the attribute data.
     */
    public ConfigEntity(ConfigMetadata metadata, Map<String, Object> data) {
        this.metadata = metadata;
        this.data = data;
    }
}
