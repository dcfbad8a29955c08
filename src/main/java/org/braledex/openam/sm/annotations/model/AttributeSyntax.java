package org.braledex.openam.sm.annotations.model;

/**
 * The syntax of a service attribute's values in the service schema.
 */
public enum AttributeSyntax {
    /** Any text. */
    STRING,
    /** {@code true} or {@code false}. */
    BOOLEAN,
    /** A whole number. */
    NUMBER,
    /** A decimal number. */
    DECIMAL
}
