package org.braledex.openam.sm.file;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.sms.SmsLdapAttributeEntry;

/**
 * Provides a utility for transforming a set of LDAP entry attributes (the product of a write operation to the SMS)
 * into a multi-value map representation of those attributes for easy merging.
 */
public class LdapAttributeParser {

    /**
     * Creates a multi-value map of key to set of values from the passed in Set of serialised SmsLdapAttributeEntry
     * instances.
     *
     * @param values The values to serialise.
     * @return A multi-value map containing the values.
     */
    public static Map<String, Set<String>> toAttributeMap(Set<String> values) {
        // A null input gives an immutable empty map; a non-null input gives a mutable,
        // insertion-ordered one.
        return values != null ? toAttributeMapInternal(values) : Collections.<String, Set<String>>emptyMap();
    }

    private static Map<String, Set<String>> toAttributeMapInternal(Set<String> values) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();

        for (String value : values) {
            SmsLdapAttributeEntry entry = SmsLdapAttributeEntry.parseEntry(value);
            // Values for a key already seen are added to its existing set.
            Set<String> existing = attributes.getOrDefault(entry.getKey(), Sets.<String>newHashSet());

            // Entries that share a key merge their values, e.g. "a=1" and "a=2" become a -> {1,
            // 2}.
            if (entry.hasValue()) {
                existing.add(entry.getValue());
                attributes.put(entry.getKey(), existing);
            } else {
                // A key-only entry replaces any values gathered so far with an immutable empty
                // set; a later valued entry for that key would then fail on add.
                attributes.put(entry.getKey(), Collections.<String>emptySet());
            }
        }

        return attributes;
    }

}
