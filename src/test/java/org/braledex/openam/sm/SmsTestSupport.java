/*
 * Values and builders shared by the SMS tests. They include the root suffix, a token whose
 * principal is amAdmin and whose properties are all null, the conversion of "name=value" strings
 * into ordered attribute maps, and JNDI modification items. unknownMod reports an operation code
 * outside the DirContext constants.
 */
package org.braledex.openam.sm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.RootSuffixProvider;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Shared test values: the root suffix, a token, attribute maps and modifications.
 */
public final class SmsTestSupport {

    public static final String R = RootSuffixProvider.getLdapRootSuffix();
    /**
     * getProperty returns null for every name, and the principal's name is always "amAdmin".
     */
    public static final SSOToken TOKEN = new SSOToken() {
        @Override
        public String getProperty(String name) {
            return null;
        }

        @Override
        public Principal getPrincipal() {
            return () -> "amAdmin";
        }
    };

    private SmsTestSupport() {
    }

    public static LdapSmsEntryUid uid(String dn) {
        return LdapSmsEntryUid.of(dn);
    }

    /** Attributes from {@code name=value} pairs; a repeated name adds a value. */
    public static Map<String, Set<String>> attrs(String... pairs) {
        // LinkedHashMap and LinkedHashSet keep names and values in the order given.
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (String pair : pairs) {
            // Splits at the first '=', so "sunKeyValue=count=5" gives the name sunKeyValue and the
            // value "count=5"; a pair without '=' throws StringIndexOutOfBoundsException.
            int at = pair.indexOf('=');
            attributes.computeIfAbsent(pair.substring(0, at), k -> new LinkedHashSet<>()).add(pair.substring(at + 1));
        }
        return attributes;
    }

    /** A modification with an operation that JNDI does not know. */
    public static ModificationItem unknownMod() {
        // Built with ADD_ATTRIBUTE, but it reports 99, which is none of the DirContext operation
        // codes.
        return new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("ou")) {
            @Override
            public int getModificationOp() {
                return 99;
            }
        };
    }

    /**
     * The values are added in the given order; with no values, the attribute is empty.
     */
    public static ModificationItem mod(int op, String name, String... values) {
        BasicAttribute attribute = new BasicAttribute(name);
        for (String value : values) {
            attribute.add(value);
        }
        return new ModificationItem(op, attribute);
    }
}
