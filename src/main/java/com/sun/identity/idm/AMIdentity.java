package com.sun.identity.idm;

import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.util.LDAPSDKUsageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * An identity of a realm. Its universal id, {@code id=<name>,ou=<type>,<realm DN>}, is also the DN of its entry in
 * the directory.
 */
public class AMIdentity {

    private static final String STATUS_ATTRIBUTE = "inetUserStatus";
    private static final String ASSIGNED_SERVICES = "sunAssignedService";

    private final String dn;
    private final String name;
    private final IdType type;
    private final String universalId;
    private final Map<String, Set<String>> attributes;

    /**
     * Constructs the identity that a universal id names.
     *
     * @param token the token to act with.
     * @param universalId the universal id.
     * @throws IdRepoException when the universal id is null or malformed.
     */
    public AMIdentity(SSOToken token, String universalId) throws IdRepoException {
        // This constructor has no DN or cached attributes, so every attribute read goes to the
        // directory.
        this.dn = null;
        this.attributes = null;
        try {
            DN parsed = new DN(universalId);
            RDN[] rdns = parsed.getRDNs();
            // The first RDN must be id and the second ou: "id=alice,ou=user,o=x" gives the name
            // alice and the type USER.
            if (rdns.length < 2 || !rdns[0].hasAttribute("id") || !rdns[1].hasAttribute("ou")) {
                throw new IdRepoException("Not a universal id: " + universalId);
            }
            this.name = rdns[0].getAttributeValues()[0];
            // The ou value is uppercased to the enum constant's name. An unknown type throws
            // IllegalArgumentException, which becomes an IdRepoException below.
            this.type = IdType.valueOf(rdns[1].getAttributeValues()[0].toUpperCase());
            this.universalId = universalId;
        } catch (LDAPException | IllegalArgumentException | LDAPSDKUsageException e) {
            throw new IdRepoException("Not a universal id: " + universalId, e);
        }
    }

    /**
     * Constructs an identity from its parts.
     *
     * @param dn the identity's DN in the directory, or null when not known.
     * @param token the token to act with.
     * @param name the identity's name.
     * @param type the identity's type.
     * @param realm the realm, as a path such as {@code /a/b} or as a DN.
     */
    public AMIdentity(String dn, SSOToken token, String name, IdType type, String realm) {
        this(dn, name, type, realm, null);
    }

    AMIdentity(String dn, String name, IdType type, String realm, Map<String, Set<String>> attributes) {
        this.dn = dn;
        this.name = name;
        this.type = type;
        // The RDNs escape special characters in the name. For example, the name "a,b" becomes
        // "id=a\,b".
        this.universalId = new DN(new RDN("id", name), new RDN("ou", type.getName())) + "," + realmDn(realm);
        this.attributes = attributes;
    }

    /**
     * Gives the DN of a realm given as a path or as a DN.
     */
    static String realmDn(String realm) {
        // An empty string or a value starting with "/" is a realm path such as "/a/b", turned into
        // its DN. Anything else is taken as a DN as it stands.
        return realm.isEmpty() || realm.startsWith("/") ? new Realm(realm).asDN() : realm;
    }

    public String getDN() {
        return dn;
    }

    public String getUniversalId() {
        return universalId;
    }

    public String getName() {
        return name;
    }

    public IdType getType() {
        return type;
    }

    /**
     * Whether the identity is active: its status is {@code Active}, or it has none.
     *
     * @return true when active.
     * @throws IdRepoException when the identity can't be read.
     * @throws SSOException when the token is no longer valid.
     */
    public boolean isActive() throws IdRepoException, SSOException {
        Set<String> status = valuesOf(readEntry(), STATUS_ATTRIBUTE);
        // No status counts as active. Only the first value is checked, and "active" in any case
        // matches.
        return status.isEmpty() || "Active".equalsIgnoreCase(status.iterator().next());
    }

    /**
     * Returns the values of one of the identity's attributes.
     *
     * @param attributeName the attribute.
     * @return its values, empty when it has none.
     * @throws IdRepoException when the identity can't be read.
     */
    public Set<String> getAttribute(String attributeName) throws IdRepoException {
        // Attributes carried from a search are used as they were at search time. Otherwise the
        // entry is read on each call.
        return valuesOf(attributes != null ? attributes : readEntry(), attributeName);
    }

    /**
     * The services that can be assigned to the identity: those whose schema has a User schema.
     *
     * @return the service names.
     * @throws SMSException when the services can't be read.
     * @throws SSOException when the admin token is not valid.
     */
    public Set<String> getAssignableServices() throws SMSException, SSOException {
        SSOToken token = AdminTokenAction.getInstance().run();
        Set<String> services = new LinkedHashSet<>();
        for (String service : new ServiceManager(token).getServiceNames()) {
            // Services without a User schema are left out.
            if (new ServiceSchemaManager(service, token, false).getUserSchema() != null) {
                services.add(service);
            }
        }
        return services;
    }

    /**
     * The services assigned to the identity, listed in its entry's {@code sunAssignedService} values.
     *
     * @return the service names.
     * @throws IdRepoException when the identity can't be read.
     */
    public Set<String> getAssignedServices() throws IdRepoException {
        // A new set is returned on each call.
        return new LinkedHashSet<>(valuesOf(readEntry(), ASSIGNED_SERVICES));
    }

    /**
     * The attributes that an assigned service holds for the identity: each attribute of the service's User schema,
     * with the values of the identity's entry.
     *
     * @param serviceName the service.
     * @return the values by attribute name, empty when the service is not assigned.
     * @throws IdRepoException when the identity can't be read.
     * @throws SMSException when the service's schema can't be read.
     * @throws SSOException when the admin token is not valid.
     */
    public Map<String, Set<String>> getServiceAttributes(String serviceName)
            throws IdRepoException, SMSException, SSOException {
        Map<String, Set<String>> entry = readEntry();
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        // The service name is matched without regard to case. The schema is read only for an
        // assigned service; otherwise the map stays empty.
        if (valuesOf(entry, ASSIGNED_SERVICES).stream().anyMatch(serviceName::equalsIgnoreCase)) {
            ServiceSchema schema = new ServiceSchemaManager(serviceName, AdminTokenAction.getInstance().run())
                    .getUserSchema();
            for (AttributeSchema attribute : schema.getAttributeSchemas()) {
                // An attribute the entry lacks maps to an empty set.
                attributes.put(attribute.getName(), new LinkedHashSet<>(valuesOf(entry, attribute.getName())));
            }
        }
        return attributes;
    }

    /**
     * Assigns a service to the identity: lists it in the entry's {@code sunAssignedService} values and puts the
     * service's attributes on the entry.
     *
     * @param serviceName the service.
     * @param attributes the service's attributes for the identity.
     * @throws IdRepoException when the entry can't be changed.
     */
    public void assignService(String serviceName, Map<String, Set<String>> attributes) throws IdRepoException {
        List<Modification> modifications = new ArrayList<>();
        // ADD fails when the service is already listed. Because an LDAP modify is applied whole,
        // none of the other changes are made then either.
        modifications.add(new Modification(ModificationType.ADD, ASSIGNED_SERVICES, serviceName));
        attributes.forEach((name, values) -> modifications.add(
                new Modification(ModificationType.REPLACE, name, values.toArray(new String[0]))));
        try (LDAPConnection connection = LDAPConnections.open()) {
            // The universal id is used as the DN, so this works for identities built without one.
            connection.modify(universalId, modifications);
        } catch (LDAPException e) {
            throw new IdRepoException("Unable to assign " + serviceName + " to " + universalId, e);
        }
    }

    private static Set<String> valuesOf(Map<String, Set<String>> attributes, String attributeName) {
        for (Map.Entry<String, Set<String>> attribute : attributes.entrySet()) {
            // LDAP attribute names are case-insensitive, so the first name matching without regard
            // to case wins.
            if (attribute.getKey().equalsIgnoreCase(attributeName)) {
                return attribute.getValue();
            }
        }
        return Collections.emptySet();
    }

    private Map<String, Set<String>> readEntry() throws IdRepoException {
        try (LDAPConnection connection = LDAPConnections.open()) {
            // getEntry returns null, not an exception, when there is no such entry.
            Entry entry = connection.getEntry(universalId);
            if (entry == null) {
                throw new IdRepoException("No such identity: " + universalId);
            }
            return attributesOf(entry);
        } catch (LDAPException e) {
            throw new IdRepoException("Unable to read identity " + universalId, e);
        }
    }

    /**
     * Keys keep the names and order the server returned.
     */
    static Map<String, Set<String>> attributesOf(Entry entry) {
        Map<String, Set<String>> values = new LinkedHashMap<>();
        for (Attribute attribute : entry.getAttributes()) {
            values.put(attribute.getName(), new LinkedHashSet<>(Arrays.asList(attribute.getValues())));
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Universal ids are compared without regard to case. hashCode lowercases the id to agree
        // with this.
        return o instanceof AMIdentity && universalId.equalsIgnoreCase(((AMIdentity) o).universalId);
    }

    @Override
    public int hashCode() {
        return universalId.toLowerCase().hashCode();
    }

}
