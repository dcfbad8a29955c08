package org.braledex.openam.core.realms;

/**
 * Signifies that there is no such realm, or that it could not be looked up.
 */
public class RealmLookupException extends Exception {

    /**
     * Constructs an exception naming the realm.
     *
     * @param realm the realm that was looked up.
     * @param cause the cause, or null.
     */
    public RealmLookupException(String realm, Throwable cause) {
        // The realm appears as passed in; a null realm prints as "null".
        super("Unable to find realm " + realm, cause);
    }
}
