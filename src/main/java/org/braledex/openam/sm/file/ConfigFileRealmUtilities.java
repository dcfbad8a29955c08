package org.braledex.openam.sm.file;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.SmsDn;

/**
 * Realm helpers of the file-based configuration.
 */
public final class ConfigFileRealmUtilities {

    private static final String STATUS = "sunidentityrepositoryservice-sunOrganizationStatus=";
    private static final String ALIASES = "sunidentityrepositoryservice-sunOrganizationAliases=";

    private ConfigFileRealmUtilities() {
    }

    /**
     * The DN of a realm: {@code /a/b} under base {@code ou=services,R} is {@code o=b,o=a,ou=services,R}; the root
     * realm {@code /} is the base's parent, {@code R}.
     *
     * @param realmPath the realm path.
     * @param baseDn the services container of the root realm.
     * @return the realm's DN.
     */
    public static String realmToDn(String realmPath, String baseDn) {
        try {
            // The realm DN is built under the base's parent: base ou=services,dc=x gives dc=x for
            // the root realm.
            return new Realm(realmPath).asDN(new DN(baseDn).getParent().toString());
        } catch (LDAPException e) {
            // LDAPException is rethrown unchecked, so callers need not handle it.
            throw new IllegalArgumentException("Invalid base DN: " + baseDn, e);
        }
    }

    /**
     * Whether a realm is an immediate sub-realm of another.
     *
     * @param parentDn the parent realm's DN.
     * @param dn the realm's DN.
     * @return true when {@code dn} is a realm directly below {@code parentDn}.
     */
    public static boolean isChildRealm(String parentDn, String dn) {
        SmsDn parent = SmsDn.create(parentDn);
        SmsDn child = SmsDn.create(dn);
        List<String> parentParts = parent.getRealmParts();
        List<String> childParts = child.getRealmParts();
        // Both must be realm DNs and the child exactly one level deeper: /a/b is a child of /a,
        // but /a/b/c is not.
        if (!parent.isRealmDn() || !child.isRealmDn() || childParts.size() != parentParts.size() + 1) {
            return false;
        }
        // Each parent part must equal the child's part at the same position, ignoring case.
        for (int i = 0; i < parentParts.size(); i++) {
            if (!parentParts.get(i).equalsIgnoreCase(childParts.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The realm's attributes back from the entity that the realm converter wrote: its status as a
     * {@code sunKeyValue}, its aliases as {@code sunxmlKeyValue}s.
     *
     * @param configEntity the realm's entity.
     * @return the attributes.
     */
    public static Map<String, Set<String>> getRealmData(ConfigEntity configEntity) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        Object active = configEntity.data.get("active");
        // A missing "active" counts as active. Otherwise only text equal to "true", in any case,
        // is active, so "yes" or 1 reads as Inactive.
        boolean isActive = active == null || Boolean.parseBoolean(String.valueOf(active));
        // Set.of is immutable, so the value is a LinkedHashSet the caller can change.
        attributes.put("sunKeyValue", new LinkedHashSet<>(Set.of(STATUS + (isActive ? "Active" : "Inactive"))));
        Object aliases = configEntity.data.get("aliases");
        // Missing, empty or non-collection aliases add no sunxmlKeyValue entry at all, rather than
        // an empty set.
        if (aliases instanceof Collection && !((Collection<?>) aliases).isEmpty()) {
            Set<String> values = new LinkedHashSet<>();
            ((Collection<?>) aliases).forEach(alias -> values.add(ALIASES + alias));
            attributes.put("sunxmlKeyValue", values);
        }
        return attributes;
    }
}
