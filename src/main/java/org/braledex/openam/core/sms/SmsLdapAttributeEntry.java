package org.braledex.openam.core.sms;

/**
 * One value of an SMS LDAP attribute as it is stored, {@code name=value}, or a bare {@code name} for an attribute
 * with no values.
 */
public final class SmsLdapAttributeEntry {

    private final String key;
    private final String value;

    private SmsLdapAttributeEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Parses a stored entry, splitting it at its first {@code =}.
     *
     * @param entry the stored entry.
     * @return the parsed entry.
     */
    public static SmsLdapAttributeEntry parseEntry(String entry) {
        // Only the first = splits: "a=b=c" gives key "a" and value "b=c".
        int index = entry.indexOf('=');
        // Without = the value is null and hasValue is false; "a=" gives an empty value, and
        // hasValue is true.
        return index < 0 ? new SmsLdapAttributeEntry(entry, null)
                : new SmsLdapAttributeEntry(entry.substring(0, index), entry.substring(index + 1));
    }

    public String getKey() {
        return key;
    }

    public boolean hasValue() {
        return value != null;
    }

    public String getValue() {
        return value;
    }
}
