package org.braledex.openam.sm.file.converter;

import com.google.common.collect.Sets;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigFileRealmUtilities;
import org.braledex.openam.sm.file.SmsFileSystemException;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the conversion between the properties for the ConfigEntity arrangement
 * and those for multi-value maps (attribute name to set of string values)
 */
public class ConfigEntityConverter {

    private final Logger logger = LoggerFactory.getLogger(ConfigEntityConverter.class);

    private SmsJsonConverterFactory converterFactory;
    private ServiceSchemaProvider serviceSchemaProvider;

    public ConfigEntityConverter(SmsJsonConverterFactory converterFactory,
            ServiceSchemaProvider serviceSchemaProvider) {
        this.converterFactory = converterFactory;
        this.serviceSchemaProvider = serviceSchemaProvider;
    }

    /**
     * Converts the `ConfigEntity` into a Map&lt;String, Set&lt;String&gt;&gt;  which is required
     * for either handling the data about realms or additional data (example below) in LDAP
     * <pre>
     * {
     *   "sunOrganizationAliases": [
     *     {\"aliasName\":\"testalias\"},
     *   ],
     *   "sunOrganizationStatus": "Active"
     * }
     * </pre>
     * need to be stored as ldap data.
     * e.g.
     * <pre>
     * sunkeyValue
     *   aliasName=testalias
     *   a2=b2
     * sunxmlkeyvalue
     *   sunOrganizationStatus=Active
     * </pre>.
     *
     * @param token The token to use to retrieve the service schema.
     * @param smsDn The ldap format variant about the location of the config in the file system.
     * @param configEntity The entity data loaded from file.
     *
     * @return A map of attribute name to string set of values.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> convertToLdapAttributes(SSOToken token, SmsDn smsDn,
            ConfigEntity configEntity) {

        // The insertion-ordered map keeps attributes in the order they are added below.
        Map<String, Set<String>> data = new LinkedHashMap<>();
        // Realm entries take their attributes from the realm data only, and skip the key-value and
        // service id handling.
        if (smsDn.isRealmDn()) {
            data.putAll(ConfigFileRealmUtilities.getRealmData(configEntity));
        } else {
            //Handle 'sunKeyValue' and 'sunXmlKeyValue'
            if (hasAdditionalData(configEntity)) {
                Pair<Map<String, Set<String>>, Map<String, Set<String>>> allAttributes =
                        toLdapValueAttributes(token, configEntity, smsDn);
                Map<String, Set<String>> xmlKeyAttributes = allAttributes.getFirst();
                Map<String, Set<String>> keyAttributes = allAttributes.getSecond();
                // Empty groups are left out, so no empty sunKeyValue or sunxmlKeyValue attribute
                // is written.
                if (keyAttributes.size() > 0) {
                    data.put("sunKeyValue", recreateLdapAttributes(keyAttributes));
                }
                if (xmlKeyAttributes.size() > 0) {
                    // The attribute names differ in casing ("sunKeyValue", "sunxmlKeyValue",
                    // "sunserviceID"); readers such as hasAdditionalData(Map) match on the exact
                    // key.
                    data.put("sunxmlKeyValue", recreateLdapAttributes(xmlKeyAttributes));
                }
            }

            //Handle 'sunServiceID'
            if (configEntity.metadata.sunServiceID != null) {
                data.put("sunserviceID", Sets.newHashSet(configEntity.metadata.sunServiceID));
            }
        }

        //Add the 'objectclass'
        if (CollectionUtils.isNotEmpty(configEntity.metadata.objectClass)) {
            // The entity's own set object is put in, not a copy, so later changes to the map's
            // value show in the entity.
            data.put("objectclass", configEntity.metadata.objectClass);
        }

        // When the uid starts with an ou, add the attribute of its first RDN
        if (configEntity.metadata.uid.startsWith("ou=")) {
            // For a uid like "ou=x,dc=y" this adds ou={x}; the metadata ou values are merged into
            // it below.
            Dn fullDn = Dn.valueOf(configEntity.metadata.uid);
            data.put(fullDn.rdn().getFirstAva().getAttributeName(),
                    new LinkedHashSet<>(Collections.singletonList(fullDn.rdn().getFirstAva().getAttributeValue()
                            .toString())));
        }

        // Merge the metadata ou values into the 'ou' attribute
        if (configEntity.metadata.ou != null && !configEntity.metadata.ou.isEmpty()) {
            // Builds a fresh set when the map has no "ou"; otherwise it adds to the set already
            // stored there.
            Set<String> ous = data.getOrDefault("ou", new HashSet<>());
            ous.addAll(configEntity.metadata.ou);
            data.put("ou", ous);
        }

        return data;
    }

    private Pair<Map<String, Set<String>>, Map<String, Set<String>>> toLdapValueAttributes(SSOToken token,
            ConfigEntity configEntity, SmsDn smsDn) {
        String sunServiceId = configEntity.metadata.sunServiceID;

        try {
            // With no resolvable schema, both maps come back empty and no key-value attributes are
            // written.
            ServiceSchema schema = serviceSchemaProvider.resolveServiceSchema(token, smsDn, sunServiceId);
            if (schema != null) {
                SmsJsonConverter converter = converterFactory.create(schema, true);
                JsonValue jsonObject = JsonValue.json(configEntity.data);
                String realm = null;
                // Global config converts with a null realm; otherwise a realm path is expected,
                // and get() throws when it is absent.
                if (!smsDn.isGlobalConfig()) {
                    realm = smsDn.getRealmPath().get();
                }

                // The first element of the pair holds the searchable attributes (stored as
                // sunxmlKeyValue), the second the non-searchable ones.
                Map<String, Set<String>> allAttributes = converter.fromJson(realm, jsonObject);
                Map<String, Set<String>> xmlKeyAttributes = getXmlKeyAttributes(schema, allAttributes);
                Map<String, Set<String>> keyAttributes = getKeyAttributes(schema, allAttributes);

                return Pair.of(xmlKeyAttributes, keyAttributes);
            }

            return Pair.of(new HashMap<>(), new HashMap<>());

        } catch (IOException e) {
            throw new SmsFileSystemException(
                    "There was a problem converting the sms attributes for: " + smsDn, e);
        }
    }

    private Set<String> recreateLdapAttributes(Map<String, Set<String>> map) {
        Set<String> result = new LinkedHashSet<>();

        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            // An attribute with no values is written as its bare name, e.g. {a: [1, 2], b: []}
            // gives "a=1", "a=2", "b".
            if (entry.getValue().size() > 0) {
                for (String value : entry.getValue()) {
                    result.add(entry.getKey() + "=" + value);
                }
            } else {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private Map<String, Set<String>> getXmlKeyAttributes(ServiceSchema schema, Map<String, Set<String>> attributes) {
        return filterAttributes(schema, attributes, true);
    }

    private Map<String, Set<String>> getKeyAttributes(ServiceSchema schema, Map<String, Set<String>> attributes) {
        return filterAttributes(schema, attributes, false);
    }

    private Map<String, Set<String>> filterAttributes(ServiceSchema schema, Map<String, Set<String>> attributes,
            boolean isSearchable) {
        // Every attribute returned by the converter must exist in the schema, or
        // getAttributeSchema yields null and this filter fails.
        return attributes.entrySet().stream()
                .filter(entry -> schema.getAttributeSchema(entry.getKey()).isSearchable() == isSearchable)
                .collect(Collectors.toMap(Map.Entry::getKey,
                        Map.Entry::getValue, (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

    /**
     * Converts the ldap representation into the {@link ConfigEntity} representation to be written to file.
     *
     * @param smsDn       The ldap format variant about the location of the config in the file system.
     * @param attributes  The raw ldap attributes.
     * @param token       The token to use to retrieve the service schema.
     * @param currentAttributes The attributes the entry currently has.
     *
     * @return The ConfigEntity.
     *
     * @throws SMSException If there was a problem converting the sms data to json.
     * @throws SSOException If there was a problem converting the sms data to json.
     */
    @SuppressWarnings("unchecked")
    public ConfigEntity convertToEntity(SmsDn smsDn, Map attributes, SSOToken token,
            Map<String, Set<String>> currentAttributes) throws SMSException, SSOException {

        // Order matters: realm dns are handled first, then schema dns that have organization
        // defaults, and anything else goes to the generic converter.
        if (smsDn.isRealmDn()) {
            return RealmConfigEntityConverter.convert(smsDn, attributes);
        }

        Map<String, Object> organizationDefaults = getOrganizationDefaults(token, smsDn);
        if (!organizationDefaults.isEmpty()) {
            return GlobalConfigEntityConverter.convert(smsDn, attributes, organizationDefaults);
        }

        SmsJsonConverter converter = null;
        String sunServiceId = getSunServiceID(attributes);

        // Without sunKeyValue no converter is looked up, and the generic converter gets null.
        if (hasAdditionalData(attributes)) {
            converter = getSmsJsonConverter(token, smsDn, sunServiceId);
        }

        return GenericConfigEntityConverter.convert(smsDn, attributes, currentAttributes, sunServiceId, converter);
    }

    /**
     * Gives an empty map unless the dn is a schema dn whose service has an organization schema
     * with defaults.
     */
    private Map<String, Object> getOrganizationDefaults(SSOToken token, SmsDn smsDn) throws SMSException {
        Map<String, Object> organizationDefaults = new HashMap<>();
        if (smsDn.isSchemaDn()) {
            // A schema dn is expected to name a service; get() throws when it does not.
            ServiceSchema schema = getOrganizationSchema(token, smsDn.getServiceName().get());
            if (schema == null) {
                return organizationDefaults;
            }
            Map<String, Set<String>> attributeDefaults = DefaultConfigServiceHolder.get().getDefaultsForService(schema);

            if (!attributeDefaults.isEmpty()) {
                SmsJsonConverter converter = converterFactory.create(schema, true);
                organizationDefaults = converter.toJson(attributeDefaults,  true).asMap();
            }
        }

        return organizationDefaults;
    }

    private ServiceSchema getOrganizationSchema(SSOToken token, String serviceName) throws SMSException {
        ServiceSchemaManager ssm = new ServiceSchemaManager(serviceName, token, false);
        return ssm.getOrganizationSchema();
    }

    private String getSunServiceID(Map attributes) {
        String sunServiceId = null;

        Object sunServiceIDAttribute = attributes.get("sunserviceID");

        if (sunServiceIDAttribute instanceof Set) {
            // Only the first value of a multi-valued sunserviceID is used, and which value that is
            // depends on the set's iteration order.
            sunServiceId = (String) ((Set) sunServiceIDAttribute).iterator().next();
        }
        return sunServiceId;
    }

    private SmsJsonConverter getSmsJsonConverter(SSOToken token, SmsDn smsDn, String sunServiceId) {
        SmsJsonConverter converter = null;
        ServiceSchema schema =
                serviceSchemaProvider.resolveServiceSchema(token, smsDn, sunServiceId);
        if (schema != null) {
            converter = converterFactory.create(schema, true);
        }
        return converter;
    }

    /**
     * Checks only the exact key "sunKeyValue".
     */
    static boolean hasAdditionalData(Map attributes) {
        return attributes.containsKey("sunKeyValue");
    }

    /**
     * Utility method to to inspect if there is anything other than a basic realm in the config entity.
     *
     * @param configEntity The entity to check.
     *
     * @return {@literal true} if the entity has additional data, other than a basic realm.
     */
    public static boolean hasAdditionalData(ConfigEntity configEntity) {
        // Any key other than "_id", "_type" and "defaults" counts as extra data; empty data gives
        // false, and null data throws.
        Map<String, Object> data = configEntity.data;
        Predicate<String> id = key -> "_id".equals(key);
        Predicate<String> type = key -> "_type".equals(key);
        Predicate<String> defaults = key -> "defaults".equals(key);

        return data.keySet().stream().anyMatch(id.or(type).or(defaults).negate());
    }
}
