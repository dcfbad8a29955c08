package com.iplanet.services.ldap;

import com.iplanet.am.util.SystemProperties;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * Opens connections to the directory server that the settings name; the configuration store, the identity store
 * and the token store all use it.
 */
public final class LDAPConnections {

    /** The setting naming the directory server's host. */
    public static final String HOST = "com.iplanet.am.ldap.host";
    /** The setting naming the directory server's port. */
    public static final String PORT = "com.iplanet.am.ldap.port";
    /** The setting naming the DN to bind as. */
    public static final String BIND_DN = "com.iplanet.am.ldap.binddn";
    /** The setting holding the bind password. */
    public static final String PASSWORD = "com.iplanet.am.ldap.password";

    private LDAPConnections() {
    }

    /**
     * Opens a connection bound as the configured DN; the caller closes it.
     *
     * @return the connection.
     * @throws LDAPException when the server cannot be reached or refuses the bind.
     */
    public static LDAPConnection open() throws LDAPException {
        // Each call opens a new connection from the settings as they are now. A port that is not a
        // number falls back to 389; an unset host or DN falls back to localhost and cn=Directory
        // Manager.
        return new LDAPConnection(SystemProperties.get(HOST, "localhost"), SystemProperties.getAsInt(PORT, 389),
                SystemProperties.get(BIND_DN, "cn=Directory Manager"), SystemProperties.get(PASSWORD, ""));
    }
}
