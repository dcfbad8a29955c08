package org.braledex.openam.sm.annotations.model;

/**
 * The type of a service attribute in the service schema.
 */
public enum AttributeType {
    /** One value. */
    SINGLE,
    /** Any number of values. */
    LIST,
    /** One value out of a set of choices. */
    SINGLE_CHOICE,
    /** Any number of values out of a set of choices. */
    MULTIPLE_CHOICE
}
