package com.sun.identity.idm;

/**
 * How the attributes of an identity search are combined.
 */
public enum IdSearchOpModifier {
    /** Every attribute must match. */
    AND,
    /** Any attribute may match. */
    OR
}
