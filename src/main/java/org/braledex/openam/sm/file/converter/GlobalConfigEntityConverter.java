/*
 * Builds a ConfigEntity for a global config entry. The attributes map supplies only the object
 * class. The data holds the entity id from the config file id, the config type, and the given
 * defaultRealmAttributes under "defaults".
 */
package org.braledex.openam.sm.file.converter;

import java.util.HashMap;
import java.util.Map;

import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigType;

final class GlobalConfigEntityConverter {
    private GlobalConfigEntityConverter() {
        // Hidden constuctor
    }

    static ConfigEntity convert(SmsDn smsDn, Map attributes, Map<String, Object> defaultRealmAttributes) {
        ConfigEntityBuilder builder = new ConfigEntityBuilder(smsDn)
                .objectClass(ConfigEntityBuilder.getObjectClass(attributes))
                .data(buildGlobalConfigData(smsDn, attributes, defaultRealmAttributes));

        return builder.build();
    }

    private static Map<String, Object> buildGlobalConfigData(SmsDn smsDn, Map attributes,
            Map<String, Object> defaultRealmAttributes) {
        String id = smsDn.toConfigFileId().getEntityId();
        ConfigType type = ConfigEntityBuilder.getConfigType(smsDn, false);
        // A HashMap, so unlike the other converters the data keys have no fixed order.
        Map<String, Object> data = new HashMap<>();
        data.put("_id", id);
        data.put("_type", type);
        // The map is stored as given; a null argument becomes a null "defaults" value.
        data.put("defaults", defaultRealmAttributes);

        return data;
    }
}
