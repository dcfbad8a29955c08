package org.braledex.openam.sm.datalayer.api;

/**
 * The kinds of data-layer task, as a {@link TaskMonitor} counts them.
 */
public enum TaskType {
    /** A query that returns only some attributes of each token. */
    PARTIAL_QUERY,
    /** The deletion of a token. */
    DELETE
}
