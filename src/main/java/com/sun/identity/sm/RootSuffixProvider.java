package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;

/**
 * Gives the root suffix of the configuration tree.
 */
public final class RootSuffixProvider {

    /** The setting that names the root suffix. */
    public static final String ROOT_SUFFIX_PROPERTY = "com.iplanet.am.rootsuffix";

    private RootSuffixProvider() {
    }

    /**
     * Returns the root suffix, such as {@code dc=example,dc=com}.
     *
     * @return the root suffix DN.
     */
    public static String getLdapRootSuffix() {
        // Read on every call. Without the setting, the default is "dc=example,dc=com".
        return SystemProperties.get(ROOT_SUFFIX_PROPERTY, "dc=example,dc=com");
    }
}
