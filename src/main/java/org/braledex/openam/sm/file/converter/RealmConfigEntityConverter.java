/*
 * Builds a ConfigEntity for a realm entry. The realm id, parent path and name are read from the
 * DN. The active flag comes from the organization status in "sunKeyValue", and the aliases come
 * from "sunxmlKeyValue". Only realm DNs are accepted.
 */
package org.braledex.openam.sm.file.converter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigType;
import org.braledex.util.Reject;

final class RealmConfigEntityConverter {
    private static final String ACTIVE_ATTRIBUTE_NAME = "active";
    private static final String REALM_NAME_ATTRIBUTE_NAME = "name";
    private static final String PATH_ATTRIBUTE_NAME = "parentPath";
    private static final String ACTIVE_VALUE = "Active";

    private RealmConfigEntityConverter() {
        // Hidden constuctor
    }

    static ConfigEntity convert(SmsDn smsDn, Map<String, Set<String>> attributes) {
        ConfigEntityBuilder builder = new ConfigEntityBuilder(smsDn)
                .objectClass(ConfigEntityBuilder.getObjectClass(attributes))
                .data(buildRealmData(smsDn, attributes));

        return builder.build();
    }

    private static Map<String, Object> buildRealmData(SmsDn smsDn, Map<String, Set<String>> attributes) {
        // Must run before the realm Optionals below are read with get().
        Reject.ifFalse(smsDn.isRealmDn(), "Can not create data for non realm dn " + smsDn);
        Map<String, Object> data = new LinkedHashMap<>();
        ConfigType type = ConfigEntityBuilder.getConfigType(smsDn, false);

        data.put("_id", smsDn.getRealmId().get());
        data.put("_type", type);
        //Always add path, so for top level realm it will be added blank.
        data.put(PATH_ATTRIBUTE_NAME, smsDn.getParentRealmPath().get());
        // Stored as a Boolean, not as the raw status string.
        data.put(ACTIVE_ATTRIBUTE_NAME, isActive(attributes));
        data.put(REALM_NAME_ATTRIBUTE_NAME, smsDn.getRealmName());
        data.put("aliases", getAliases(attributes));

        return data;
    }

    /**
     * A realm is active unless some "sunKeyValue" entry holding the status key has a value other
     * than "Active". For example, "sunidentityrepositoryservice-sunOrganizationStatus=Inactive"
     * gives false. The comparison is case-sensitive, so "active" also gives false. A missing
     * attribute counts as active.
     */
    private static boolean isActive(Map<String, Set<String>> attributes) {
        Set<String> sunKeyValues = attributes.get("sunKeyValue");
        if (null == sunKeyValues) {
            return true;
        }

        String key = "sunidentityrepositoryservice-sunOrganizationStatus=";
        for (String keyVal : sunKeyValues) {
            if (keyVal.contains(key) && !ACTIVE_VALUE.equals(keyVal.substring(key.length()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the text after the alias key from each matching "sunxmlKeyValue" entry.
     * "…sunOrganizationAliases=example" yields "example". Duplicates collapse, order is not kept,
     * and an absent attribute yields an empty set.
     */
    private static Set<String> getAliases(Map<String, Set<String>> attributes) {
        Set<String> keyVals = attributes.get("sunxmlKeyValue");
        Set<String> returnValues = new HashSet<>();
        if (null == keyVals) {
            return returnValues;
        }

        String key = "sunidentityrepositoryservice-sunOrganizationAliases=";
        for (String keyVal : keyVals) {
            if (keyVal.contains(key)) {
                returnValues.add(keyVal.substring(key.length(), keyVal.length()));
            }
        }

        return returnValues;
    }
}
