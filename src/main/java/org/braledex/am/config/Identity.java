package org.braledex.am.config;

/**
 * An identity, such as a user, to which a service configuration can be attached.
 */
public interface Identity {

    /**
     * The universal id of the identity: {@code id=<name>,ou=<type>,<realm DN>}.
     *
     * @return The universal id.
     */
    String asUniversalId();
}
