package org.braledex.openam.sm;

/**
 * Questions about DNs of the configuration tree, answered by {@link SmsDn}.
 */
public final class DnUtils {

    private DnUtils() {
    }

    /**
     * Whether the DN is a realm.
     *
     * @param dn the DN.
     * @return true for the root suffix and {@code o=...,ou=services,R} DNs.
     */
    public static boolean isRealmDn(String dn) {
        // Each call parses the DN afresh and caches nothing.
        return SmsDn.create(dn).isRealmDn();
    }

    /**
     * Whether the DN is a realm's services container.
     *
     * @param dn the DN.
     * @return true for {@code ou=services,<realm DN>}.
     */
    public static boolean isServicesDn(String dn) {
        return SmsDn.create(dn).isServicesDn();
    }

    /**
     * Whether the DN is the node of the service or an entry below it.
     *
     * @param dn the DN.
     * @param service the service name.
     * @return true when the DN's service, ignoring case, is the one named.
     */
    public static boolean dnContainsService(String dn, String service) {
        // A DN with no service part gives an empty name and so false; a malformed DN throws
        // IllegalArgumentException from SmsDn.
        return SmsDn.create(dn).getServiceName().filter(service::equalsIgnoreCase).isPresent();
    }
}
