/*
 * Starts one directory server for the whole test run on its first call, and publishes its host,
 * port, bind DN and password as LDAPConnections system properties. Every test class calls start;
 * the synchronized null check lets them all share the same server.
 */
package org.braledex.directory;

import com.iplanet.services.ldap.LDAPConnections;
import com.sun.identity.sm.RootSuffixProvider;

/**
 * Starts one directory server stand-in for the test run and points the settings at it.
 */
public final class TestDirectory {

    /**
     * Set once and never reset, so the server lives for the rest of the JVM.
     */
    private static DirectoryServerStandIn server;

    private TestDirectory() {
    }

    public static synchronized DirectoryServerStandIn start() throws Exception {
        if (server == null) {
            // The server is rooted at the LDAP root suffix the code under test uses.
            server = DirectoryServerStandIn.start(RootSuffixProvider.getLdapRootSuffix());
            System.setProperty(LDAPConnections.HOST, server.getHost());
            System.setProperty(LDAPConnections.PORT, String.valueOf(server.getPort()));
            System.setProperty(LDAPConnections.BIND_DN, DirectoryServerStandIn.BIND_DN);
            System.setProperty(LDAPConnections.PASSWORD, DirectoryServerStandIn.PASSWORD);
        }
        return server;
    }
}
