package org.braledex.am.cts.api.tokens;

/**
 * The kinds of token kept in the core token store.
 */
public enum TokenType {
    /**
     * No two deletion strategies may claim the same one of these types.
     */
    SESSION,
    OAUTH,
    SAML2,
    GENERIC
}
