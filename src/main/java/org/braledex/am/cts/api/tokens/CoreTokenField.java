package org.braledex.am.cts.api.tokens;

/**
 * The fields of a stored token, each kept in the directory under its own LDAP attribute.
 */
public enum CoreTokenField {
    /** The token's id, a {@code String}. */
    TOKEN_ID("ctsTokenId"),
    /** The token's {@link TokenType}. */
    TOKEN_TYPE("ctsTokenType"),
    /** When the token expires, a {@code Calendar}. */
    EXPIRY_DATE("ctsExpiryDate"),
    /** When the token's time to live ends, a {@code Calendar}; absent on tokens without one. */
    TTL_DATE("ctsTtlDate");

    private final String ldapAttribute;

    CoreTokenField(String ldapAttribute) {
        // The name is the directory attribute the field is read from and written to, so changing
        // it changes where the field lives.
        this.ldapAttribute = ldapAttribute;
    }

    /**
     * The LDAP attribute that holds this field.
     *
     * @return the attribute name.
     */
    public String getLdapAttribute() {
        return ldapAttribute;
    }
}
