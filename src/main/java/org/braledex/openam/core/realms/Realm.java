package org.braledex.openam.core.realms;

import com.sun.identity.sm.RootSuffixProvider;
import com.unboundid.ldap.sdk.RDN;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A realm, named by its path such as {@code /a/b}; the root realm is {@code /}.
 */
public final class Realm {

    private final String path;

    /**
     * Constructs a realm from its path; leading, trailing and repeated slashes are dropped.
     *
     * @param path The realm path.
     */
    public Realm(String path) {
        // "//a//b/" becomes "/a/b", and "" or "/" becomes "/"; a null path throws
        // NullPointerException.
        this.path = "/" + String.join("/", parts(path));
    }

    private static List<String> parts(String path) {
        // split drops trailing empty strings only; the filter removes those from leading and
        // repeated slashes.
        return Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).collect(Collectors.toList());
    }

    /**
     * The path of the realm, such as {@code /a/b}, or {@code /} for the root realm.
     *
     * @return The realm path.
     */
    public String asPath() {
        return path;
    }

    /**
     * The DN of the realm in the configuration tree: the root suffix for the root realm, else one {@code o=} RDN
     * per path element, innermost first, above {@code ou=services,<root suffix>}; {@code /a/b} gives
     * {@code o=b,o=a,ou=services,<root suffix>}.
     *
     * @return The realm DN.
     */
    public String asDN() {
        return asDN(RootSuffixProvider.getLdapRootSuffix());
    }

    /**
     * The DN of the realm in a configuration tree with the given root suffix, built as {@link #asDN()} says.
     *
     * @param rootSuffix The root suffix.
     * @return The realm DN.
     */
    public String asDN(String rootSuffix) {
        StringBuilder dn = new StringBuilder();
        List<String> parts = parts(path);
        // Walks backwards so the innermost realm comes first in the DN.
        for (int i = parts.size() - 1; i >= 0; i--) {
            // RDN escapes DN special characters, so a realm named "x,y" gives o=x\,y.
            dn.append(new RDN("o", parts.get(i))).append(',');
        }
        // The root realm gets no ou=services, so its DN is the root suffix alone.
        if (!parts.isEmpty()) {
            dn.append("ou=services,");
        }
        // The suffix is appended as given, neither escaped nor checked.
        return dn.append(rootSuffix).toString();
    }
}
