package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.sms.SmsLdapAttributeEntry;
import org.braledex.openam.services.datastore.DataStoreId;

/**
 * A service configuration entry of the configuration store: the global or a realm's configuration of a service, or
 * one of their sub-configurations ({@code ou=<name>,<parent>}). Its attributes are kept as {@code sunKeyValue}
 * values {@code name=value}, or a bare {@code name} for an attribute with no values.
 */
public class ServiceConfig {

    private static final String SUN_KEY_VALUE = "sunKeyValue";
    private static final String SUN_XML_KEY_VALUE = "sunxmlKeyValue";

    private final SMSObject sms;
    private final SSOToken token;
    private final DN dn;
    private final DataStoreId dataStoreId;

    ServiceConfig(SSOToken token, DN dn, DataStoreId dataStoreId) throws SMSException {
        // The store is looked up once per instance, and a lookup failure surfaces here as an
        // SMSException.
        this.sms = SmsObjectResolver.getSmsObjectInstance();
        this.token = token;
        this.dn = dn;
        this.dataStoreId = dataStoreId;
    }

    /**
     * Whether the configuration entry exists.
     *
     * @return {@code true} if it does.
     */
    public boolean exists() {
        return sms.entryExists(token, uid(dn, dataStoreId));
    }

    /**
     * The name of the configuration: the value of its entry's leading RDN, such as a collection instance's id.
     *
     * @return The name.
     */
    public String getName() {
        // Only the first value of the leading RDN is used. For
        // ou=default,ou=services,dc=example,dc=com this gives "default".
        return dn.getRDN().getAttributeValues()[0];
    }

    /**
     * The attributes of the configuration.
     *
     * @return The values by attribute name; empty when the entry does not exist.
     * @throws SMSException If the entry cannot be read.
     * @throws SSOException If the token is not valid.
     */
    public Map<String, Set<String>> getAttributes() throws SMSException, SSOException {
        // read gives null for a missing entry, and that yields an empty map rather than an error.
        Map<String, Set<String>> entry = sms.read(token, uid(dn, dataStoreId));
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        if (entry != null) {
            entry.forEach((name, values) -> {
                // Both stored forms are merged into one map, matched ignoring case. All other LDAP
                // attributes, such as objectclass and ou, are left out.
                if (SUN_KEY_VALUE.equalsIgnoreCase(name) || SUN_XML_KEY_VALUE.equalsIgnoreCase(name)) {
                    for (String value : values) {
                        SmsLdapAttributeEntry parsed = SmsLdapAttributeEntry.parseEntry(value);
                        // A bare name still gets an entry with an empty set. For example "a=1",
                        // "a=2" and "b" give {a=[1, 2], b=[]}.
                        Set<String> parsedValues = attributes.computeIfAbsent(parsed.getKey(),
                                key -> new LinkedHashSet<>());
                        if (parsed.hasValue()) {
                            parsedValues.add(parsed.getValue());
                        }
                    }
                }
            });
        }
        return attributes;
    }

    /**
     * The names of the sub-configurations.
     *
     * @return The names.
     * @throws SMSException If the entries cannot be listed.
     * @throws SSOException If the token is not valid.
     */
    public Set<String> getSubConfigNames() throws SMSException, SSOException {
        // "*" with 0 and no sorting lists every direct child, in the store's order.
        return sms.subEntries(token, uid(dn, dataStoreId), "*", 0, false, false);
    }

    /**
     * A sub-configuration.
     *
     * @param name The name of the sub-configuration.
     * @return The sub-configuration; {@link #exists()} tells whether there is one of that name.
     * @throws SMSException If the configuration store cannot be reached.
     */
    public ServiceConfig getSubConfig(String name) throws SMSException {
        // The store is not read here; the sub-configuration may not exist until it is created.
        return new ServiceConfig(token, child(dn, name), dataStoreId);
    }

    /**
     * Adds a sub-configuration, creating this configuration's entry first if it does not exist.
     *
     * @param name The name of the sub-configuration.
     * @param subSchemaName The name of the sub-schema that describes it.
     * @param priority Its priority among its siblings.
     * @param attributes Its attributes.
     * @throws SMSException If the entry cannot be created.
     * @throws SSOException If the token is not valid.
     */
    public void addSubConfig(String name, String subSchemaName, int priority, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        Map<String, Set<String>> entry = entry(name, attributes);
        // Set.of rejects null, so subSchemaName must not be null.
        entry.put("sunserviceID", Set.of(subSchemaName));
        entry.put("sunsmspriority", Set.of(String.valueOf(priority)));
        // This creates any missing entries above the new one, including this configuration's own
        // entry.
        create(token, child(dn, name), dataStoreId, entry);
    }

    /**
     * The entry of a configuration: its object classes, {@code ou} and attributes as {@code sunKeyValue}s.
     */
    static Map<String, Set<String>> entry(String name, Map<String, Set<String>> attributes) {
        Set<String> keyValues = new LinkedHashSet<>();
        attributes.forEach((key, values) -> {
            // Null and empty value sets are stored alike as a bare name, so reading them back
            // gives an empty set for both.
            if (values == null || values.isEmpty()) {
                keyValues.add(key);
            } else {
                // Each value becomes its own "key=value" string: {a=[1, 2]} gives "a=1" and "a=2".
                values.forEach(value -> keyValues.add(key + "=" + value));
            }
        });
        Map<String, Set<String>> entry = new LinkedHashMap<>();
        entry.put("objectclass", Set.of("top", "sunServiceComponent", "organizationalunit"));
        entry.put("ou", Set.of(name));
        // sunKeyValue is left out when there are no attributes, rather than stored empty.
        if (!keyValues.isEmpty()) {
            entry.put(SUN_KEY_VALUE, keyValues);
        }
        return entry;
    }

    /**
     * Creates an entry, first creating as plain containers the missing entries between it and the root suffix.
     */
    static void create(SSOToken token, DN dn, DataStoreId dataStoreId, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        SMSObject sms = SmsObjectResolver.getSmsObjectInstance();
        DN root = dn(sms.getRootSuffix());
        Deque<DN> missing = new ArrayDeque<>();
        // The walk goes upward until it reaches an existing entry or the root suffix. The root
        // suffix itself is never created, because the test is strict.
        for (DN parent = dn.getParent(); parent != null && parent.isDescendantOf(root, false)
                && !sms.entryExists(token, uid(parent, dataStoreId)); parent = parent.getParent()) {
            // push puts each parent in front of its child, so the loop below runs from the top
            // down. For ou=c,ou=b,ou=a,dc=example,dc=com with only the root present, it creates
            // ou=a, then ou=b, then ou=c.
            missing.push(parent);
        }
        for (DN parent : missing) {
            // Each container's naming attribute comes from its own RDN. The creates do not form
            // one transaction: if one fails, the containers made before it stay.
            sms.create(token, uid(parent, dataStoreId), Map.of("objectclass", Set.of("top", "organizationalunit"),
                    parent.getRDN().getAttributeNames()[0], Set.of(parent.getRDN().getAttributeValues()[0])));
        }
        sms.create(token, uid(dn, dataStoreId), attributes);
    }

    static DN child(DN parent, String name) {
        // The name is taken as a raw attribute value, not parsed as DN text.
        return new DN(new RDN("ou", name), parent);
    }

    static DN dn(String dn) throws SMSException {
        try {
            return new DN(dn);
        } catch (LDAPException e) {
            // A malformed root suffix surfaces as an SMSException with the code "sms-INVALID_DN".
            throw new SMSException("Invalid DN: " + dn, e, "sms-INVALID_DN");
        }
    }

    static SmsEntryUid uid(DN dn, DataStoreId dataStoreId) {
        // The uid is the DN's string form, so two DNs naming the same entry in different text give
        // different uids.
        return LdapSmsEntryUid.of(dn.toString(), dataStoreId);
    }
}
