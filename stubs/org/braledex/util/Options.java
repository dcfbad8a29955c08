/*
 * Stand-in for the maker's utility library (no registry serves it): per-request options.
 */
package org.braledex.util;

/**
 * Options passed along with a request; only the defaults are used.
 */
public final class Options {

    private static final Options DEFAULT = new Options();

    private Options() {
    }

    public static Options defaultOptions() {
        return DEFAULT;
    }
}
