package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The services whose configuration stays in LDAP when file-based configuration is on.
 */
public final class FileBasedConfigServiceList {

    /** The setting naming the services kept in LDAP, comma separated. */
    public static final String LDAP_SERVICES = "com.sun.identity.sm.sms_object_filebased_ldap_services";

    private FileBasedConfigServiceList() {
    }

    /**
     * The services kept in LDAP, as the setting names them at the time the set is read.
     *
     * @return a live view of the service names.
     */
    public static Set<String> getLdapServices() {
        // The view is read-only: add throws UnsupportedOperationException. size and iterator each
        // re-read the setting, so the two can disagree if the setting changes between calls.
        return new AbstractSet<String>() {
            @Override
            public Iterator<String> iterator() {
                return current().iterator();
            }

            @Override
            public int size() {
                return current().size();
            }
        };
    }

    private static Set<String> current() {
        // Names are trimmed and blanks dropped. For example " a, ,b,a" gives [a, b], and an unset
        // setting gives an empty set.
        return Arrays.stream(SystemProperties.get(LDAP_SERVICES, "").split(",")).map(String::trim)
                .filter(service -> !service.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
