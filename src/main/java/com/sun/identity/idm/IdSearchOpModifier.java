package com.sun.identity.idm;

/**
 * How the values of each attribute of an identity search are combined; the attributes must all match.
 */
public enum IdSearchOpModifier {
    /** Every value must match. */
    AND,
    /** Any one value may match. */
    OR
}
