/*
 * Turns an entry's raw LDAP-style attributes into a ConfigEntity whose data map holds "_id",
 * "_type" and the JSON form of its key/value attributes. convert hands object class, "ou" and
 * service id to the builder, and buildConfigData assembles the data. The "sunKeyValue" and
 * "sunxmlKeyValue" sets are parsed into attribute maps and layered over currentAttributes.
 * Layering unions the value sets per key rather than replacing them.
 */
package org.braledex.openam.sm.file.converter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigType;
import org.braledex.openam.sm.file.LdapAttributeParser;

final class GenericConfigEntityConverter {

    static ConfigEntity convert(SmsDn smsDn, Map<String, Set<String>> attributes,
            Map<String, Set<String>> currentAttributes, String sunServiceId, SmsJsonConverter converter) {
        ConfigEntityBuilder builder = new ConfigEntityBuilder(smsDn)
                .sunServiceId(sunServiceId)
                .objectClass(ConfigEntityBuilder.getObjectClass(attributes))
                .ou(attributes.get("ou"))
                .data(buildConfigData(smsDn, attributes, currentAttributes, converter));

        return builder.build();
    }

    private static Map<String, Object> buildConfigData(SmsDn smsDn, Map<String, Set<String>> attributes,
            Map<String, Set<String>> currentAttributes, SmsJsonConverter converter) {
        ConfigType type = ConfigEntityBuilder.getConfigType(smsDn, false);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("_id", smsDn.getId());
        data.put("_type", type);
        // Added after "_id" and "_type", so a converted attribute with either name overwrites
        // those entries.
        data.putAll(convertLdapAttributeToEntityData(attributes, currentAttributes, converter));
        return data;
    }

    private static Map<String, Object> convertLdapAttributeToEntityData(Map<String, Set<String>> attributes,
            Map<String, Set<String>> currentAttributes, SmsJsonConverter converter) {
        Map<String, Set<String>> ldapAttributes = LdapAttributeParser.toAttributeMap(attributes.get("sunKeyValue"));
        Map<String, Set<String>> xmlldapAttributes =
                LdapAttributeParser.toAttributeMap(attributes.get("sunxmlKeyValue"));

        // Values are unioned, not overridden: with currentAttributes {a=[x]} and sunKeyValue
        // "a=y", key a ends up holding both x and y; the xml values are then unioned on top the
        // same way.
        Map<String, Set<String>> merged = mergeAttributeMaps(ldapAttributes, currentAttributes);
        merged = mergeAttributeMaps(xmlldapAttributes, merged);

        // Without a converter the attributes are dropped and the data holds only "_id" and
        // "_type".
        return converter != null ? converter.toJson(merged, false).asMap() : Collections.emptyMap();
    }

    private static Map<String, Set<String>> mergeAttributeMaps(Map<String, Set<String>> ldapAttributes,
            Map<String, Set<String>> defaults) {
        Map<String, Set<String>> merged = new LinkedHashMap<>();
        mergeMapSets(defaults, merged);
        mergeMapSets(ldapAttributes, merged);
        return merged;
    }

    /**
     * Adds each key's values from one map into another. A null source is ignored. Sets already in
     * the target are extended in place, and a new LinkedHashSet is made for a missing key. Callers
     * always pass a fresh target, so the caller's maps and sets are not changed.
     */
    private static void mergeMapSets(Map<String, Set<String>> from, Map<String, Set<String>> to) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry: from.entrySet()) {
            Set<String> existing = to.get(entry.getKey());
            if (existing == null) {
                existing = new LinkedHashSet<>();
            }
            // The "[Empty]" marker and empty strings are dropped, so a key can end with an empty
            // set. A null value set, or a null element in it, throws NullPointerException.
            existing.addAll(entry.getValue().stream().filter(v -> !v.equals("[Empty]"))
                    .filter(v -> !v.isEmpty()).collect(Collectors.toSet()));
            to.put(entry.getKey(), existing);
        }
    }
}
