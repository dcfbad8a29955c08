package com.sun.identity.sm.ldap;

import com.unboundid.ldap.sdk.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * LDAP helpers of the configuration store.
 */
public final class SMSLdapUtils {

    private SMSLdapUtils() {
    }

    /**
     * A filter matching realms that hold any of the values of a service attribute, which realms keep as
     * {@code sunxmlKeyValue} {@code <service lower-cased>-<attribute>=<value>}.
     *
     * @param serviceName the service.
     * @param attrName the attribute.
     * @param values the values.
     * @return the LDAP filter, an OR of one equality filter per value.
     */
    public static String getOrganisationAttributeFilter(String serviceName, String attrName, Set values) {
        List<Filter> filters = new ArrayList<>();
        for (Object value : values) {
            // Only the service name is lower-cased, while attribute and value stay as given:
            // MyService, status, on gives sunxmlKeyValue=myservice-status=on, with the value
            // escaped by the filter.
            filters.add(Filter.createEqualityFilter("sunxmlKeyValue",
                    serviceName.toLowerCase(Locale.ROOT) + "-" + attrName + "=" + value));
        }
        // An empty value set gives (|), which matches no entry.
        return Filter.createORFilter(filters).toString();
    }
}
