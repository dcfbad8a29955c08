package org.braledex.openam.sm.annotations.model;

/**
 * How the configuration UI shows a service attribute, where its type alone does not say.
 */
public enum UiType {
    /** A list whose order is kept. */
    ORDERED_LIST
}
