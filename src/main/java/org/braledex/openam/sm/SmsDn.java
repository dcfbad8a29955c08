package org.braledex.openam.sm;

import com.sun.identity.sm.RootSuffixProvider;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.braledex.openam.sm.file.ConfigFileId;
import org.braledex.openam.sm.file.SmsEntryUidTransformer;
import org.braledex.opendj.ldap.Dn;

/**
 * A DN of the configuration tree, parsed against the root suffix {@code R}: the root realm is {@code R}, realm
 * {@code /a/b} is {@code o=b,o=a,ou=services,R}, a realm's services container is {@code ou=services,<realm>}, and
 * below it come {@code ou=<service>}, {@code ou=<version>}, {@code ou=<config type>} and the config names. In the
 * root realm, {@code ou=<version>,ou=<service>,ou=services,R} is the service schema and
 * {@code ou=<name>,ou=<interface>,ou=<version>,ou=<service>,ou=services,R} a plugin schema.
 */
public final class SmsDn {

    private static final String SERVICES = "services";
    private static final Set<String> CONFIG_TYPES = Set.of("GlobalConfig", "OrganizationConfig", "PluginConfig",
            "DynamicConfig", "UserConfig", "PolicyConfig", "GroupConfig");

    private final Dn dn;
    private final DN parsed;
    private final boolean underRoot;
    private final List<String> realmParts = new ArrayList<>();
    private final List<String> schemaNames = new ArrayList<>();
    private boolean realmDn;
    private boolean servicesDn;
    private String serviceName;
    private String schemaVersion;
    private String schemaType;

    private SmsDn(String value) {
        // Both forms are kept: dn serves toString and isChildOf, and parsed serves the RDN walk
        // and the id.
        this.dn = Dn.valueOf(value);
        this.parsed = parse(value);
        // The root suffix is parsed on every construction; if it is malformed, this also throws
        // IllegalArgumentException.
        DN root = parse(RootSuffixProvider.getLdapRootSuffix());
        // With true, the root suffix counts as its own descendant, so R itself parses with an
        // empty list and is the root realm.
        this.underRoot = parsed.isDescendantOf(root, true);
        if (underRoot) {
            RDN[] rdns = parsed.getRDNs();
            List<RDN> below = new ArrayList<>();
            // RDNs come leaf first, and this collects them from just below R down to the leaf. For
            // example, ou=1.0,ou=x,ou=services,R with a two-RDN R has 5 RDNs; i runs 2..0, giving
            // [services, x, 1.0].
            for (int i = rdns.length - root.getRDNs().length - 1; i >= 0; i--) {
                below.add(rdns[i]);
            }
            parseBelowRoot(below);
        }
    }

    /**
     * Parses a DN.
     *
     * @param dn the DN.
     * @return the parsed DN.
     * @throws IllegalArgumentException when the DN is malformed.
     */
    public static SmsDn create(String dn) {
        return new SmsDn(dn);
    }

    private void parseBelowRoot(List<RDN> below) {
        int size = below.size();
        realmDn = size == 0;
        // Anything under R other than ou=services sets no realm, service or schema parts.
        if (size == 0 || !isOu(below.get(0), SERVICES)) {
            return;
        }
        int i = 1;
        // Consecutive o= RDNs form the realm path, top realm first: o=b,o=a,ou=services,R gives
        // [a, b].
        while (i < size && below.get(i).hasAttribute("o")) {
            realmParts.add(value(below.get(i++)));
        }
        if (!realmParts.isEmpty()) {
            // A DN that ends at an o= RDN is the sub-realm itself.
            if (i == size) {
                realmDn = true;
                return;
            }
            // Any other child of a sub-realm stops here; realmParts stay filled, so the realm path
            // still resolves.
            if (!isOu(below.get(i), SERVICES)) {
                return;
            }
            i++;
        }
        // For the root realm, i is still 1, so ou=services,R is itself a services DN.
        servicesDn = i == size;
        List<String> rest = below.subList(i, size).stream().map(SmsDn::value).collect(Collectors.toList());
        if (rest.size() > 0) {
            serviceName = rest.get(0);
        }
        if (rest.size() > 1) {
            schemaVersion = rest.get(1);
        }
        if (rest.size() > 2) {
            // The third name counts as a config type only on an exact, case-sensitive match;
            // otherwise it is the first schema name. For example,
            // ou=n,ou=i,ou=1.0,ou=svc,ou=services,R gives names [i, n].
            boolean typed = CONFIG_TYPES.contains(rest.get(2));
            schemaType = typed ? rest.get(2) : null;
            schemaNames.addAll(rest.subList(typed ? 3 : 2, rest.size()));
        }
    }

    private static boolean isOu(RDN rdn, String value) {
        // ou=services matches ignoring case, unlike the config types.
        return rdn.hasAttribute("ou") && value.equalsIgnoreCase(value(rdn));
    }

    private static String value(RDN rdn) {
        // Only the first value is read, so any further values of a multi-valued RDN are ignored.
        return rdn.getAttributeValues()[0];
    }

    private static DN parse(String value) {
        try {
            return new DN(value);
        } catch (LDAPException e) {
            // Unchecked so that create and the constructor declare no exceptions.
            throw new IllegalArgumentException("Invalid DN: " + value, e);
        }
    }

    public Dn getDn() {
        return dn;
    }

    /**
     * The entry's id: a name-based UUID of the normalised DN.
     *
     * @return the id.
     */
    public String getId() {
        // DNs that differ only in case or spacing normalise alike and get the same id;
        // nameUUIDFromBytes yields a version 3, MD5-based UUID.
        return UUID.nameUUIDFromBytes(parsed.toNormalizedString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public Optional<String> getServiceName() {
        return Optional.ofNullable(serviceName);
    }

    public Optional<String> getSchemaVersion() {
        return Optional.ofNullable(schemaVersion);
    }

    /**
     * The config type below the version, such as {@code OrganizationConfig}.
     *
     * @return the type, if the DN has one.
     */
    public Optional<String> getSchemaType() {
        return Optional.ofNullable(schemaType);
    }

    /**
     * The names below the config type (or, for plugin schemas, below the version), outermost first.
     *
     * @return the names.
     */
    public List<String> getSchemaNames() {
        return Collections.unmodifiableList(schemaNames);
    }

    /**
     * The entry's config ancestors below the top config (the group), outermost first; the entry itself is not
     * included.
     *
     * @return the ancestors' DNs.
     */
    public List<SmsDn> getSchemaPath() {
        List<SmsDn> path = new ArrayList<>();
        DN ancestor = parsed;
        // Each step climbs one parent, skipping the entry itself and the top name. For names [g,
        // a, b, c], the path holds the DNs ending at a and then b; with fewer than 3 names it is
        // empty.
        for (int i = schemaNames.size() - 2; i >= 1; i--) {
            ancestor = ancestor.getParent();
            path.add(0, new SmsDn(ancestor.toString()));
        }
        return path;
    }

    /**
     * The value of the leading RDN, such as {@code default} for {@code ou=default,...}.
     *
     * @return the value, or an empty string for the empty DN.
     */
    public String getSubEntityName() {
        return parsed.getRDN() == null ? "" : value(parsed.getRDN());
    }

    /**
     * The names of the realms from the top down to the one holding the entry; empty for the root realm.
     *
     * @return the realm names.
     */
    public List<String> getRealmParts() {
        return Collections.unmodifiableList(realmParts);
    }

    /**
     * The path of the realm holding the entry, such as {@code /a/b}, or {@code /} for the root realm.
     *
     * @return the path, empty for a DN outside the root suffix.
     */
    public Optional<String> getRealmPath() {
        // Any entry below a realm reports that realm, so an entry under
        // ou=services,o=b,o=a,ou=services,R gives /a/b.
        return underRoot ? Optional.of("/" + String.join("/", realmParts)) : Optional.empty();
    }

    /**
     * The path of the parent of the realm holding the entry: {@code /} for a top-level realm, blank for the root.
     *
     * @return the parent path, empty for a DN outside the root suffix.
     */
    public Optional<String> getParentRealmPath() {
        if (!underRoot) {
            return Optional.empty();
        }
        // The root realm has no parent, hence the blank; /a/b gives /a, and /a gives /.
        return Optional.of(realmParts.isEmpty() ? ""
                : "/" + String.join("/", realmParts.subList(0, realmParts.size() - 1)));
    }

    /**
     * The realm's id, used as the name of its realm file.
     *
     * @return the id, for realm DNs only.
     */
    public Optional<String> getRealmId() {
        // The id is that of the realm DN itself, so the realm's file name follows its normalised
        // DN.
        return realmDn ? Optional.of(getId()) : Optional.empty();
    }

    /**
     * The name of the realm holding the entry, {@code /} for the root realm.
     *
     * @return the name.
     */
    public String getRealmName() {
        // Only the last name, not the path: /a/b gives b.
        return realmParts.isEmpty() ? "/" : realmParts.get(realmParts.size() - 1);
    }

    /**
     * The interface of a plugin schema DN.
     *
     * @return the interface name, or null when this is not a plugin schema DN.
     */
    public String getInterfaceName() {
        return isPluginSchemaDn() ? schemaNames.get(0) : null;
    }

    /**
     * The name of a plugin schema DN.
     *
     * @return the plugin schema name, or null when this is not a plugin schema DN.
     */
    public String getPluginSchemaName() {
        return isPluginSchemaDn() ? schemaNames.get(1) : null;
    }

    public boolean isRealmDn() {
        return realmDn;
    }

    /**
     * Whether this is a realm's services container.
     *
     * @return true for {@code ou=services,<realm DN>}.
     */
    public boolean isServicesDn() {
        return servicesDn;
    }

    /**
     * Whether this is a service schema: {@code ou=<version>,ou=<service>,ou=services,R}.
     *
     * @return true for a service schema DN.
     */
    public boolean isSchemaDn() {
        // Only root-realm DNs qualify, and a DN outside R never has a version, so it is never a
        // schema.
        return realmParts.isEmpty() && schemaVersion != null && schemaType == null && schemaNames.isEmpty();
    }

    /**
     * Whether this is a plugin schema: {@code ou=<name>,ou=<interface>,ou=<version>,ou=<service>,ou=services,R}.
     *
     * @return true for a plugin schema DN.
     */
    public boolean isPluginSchemaDn() {
        // Requires exactly two names directly under the version and no config type;
        // getInterfaceName and getPluginSchemaName rely on this for their indexes.
        return realmParts.isEmpty() && schemaType == null && schemaNames.size() == 2;
    }

    public boolean isGlobalConfig() {
        // Case-sensitive, matching how CONFIG_TYPES is checked.
        return "GlobalConfig".equals(schemaType);
    }

    /**
     * Whether this DN is an immediate child of the other.
     *
     * @param parent the other DN.
     * @return true when the other is this DN's parent.
     */
    public boolean isChildOf(SmsDn parent) {
        // Compares the opendj Dn forms, not the forms parsed for the RDN walk.
        return parent.dn.isParentOf(dn);
    }

    public ConfigFileId toConfigFileId() {
        return SmsEntryUidTransformer.toConfigFileId(this, false);
    }

    public ConfigFileId toConfigFileIdForSubEntities() {
        return SmsEntryUidTransformer.toConfigFileId(this, true);
    }

    @Override
    public String toString() {
        return dn.toString();
    }
}
