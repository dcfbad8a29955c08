package com.sun.identity.idm;

/**
 * The types of identity; each is kept in the container {@code ou=<name>} of its realm.
 */
public enum IdType {
    USER,
    AGENT;

    /**
     * Returns the name of the type, as it stands in universal ids.
     *
     * @return the lower-case name.
     */
    public String getName() {
        // Lower-cased from the constant name, so USER gives "user", the value used in "ou=user"
        // containers.
        return name().toLowerCase();
    }
}
