/*
 * Stand-in for the directory server that the program talks LDAP to: UnboundID's in-memory directory server,
 * listening on 127.0.0.1 at an ephemeral port, with schema checking off and no generated operational attributes. Used
 * by the example and the tests.
 */
package org.braledex.directory;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

/**
 * A running directory server holding the root suffix entry and its {@code ou=services} entry.
 */
public final class DirectoryServerStandIn {

    /** The DN the server accepts a simple bind for. */
    public static final String BIND_DN = "cn=Directory Manager";
    /** The password of {@link #BIND_DN}. */
    public static final String PASSWORD = "password";

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final InMemoryDirectoryServer server;

    private DirectoryServerStandIn(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /** Starts a server for the root suffix, such as {@code dc=example,dc=com}. */
    public static DirectoryServerStandIn start(String rootSuffix) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(rootSuffix);
        config.setSchema(null);
        // Without a schema the server could not tell its operational attributes from the entries' own, and would
        // hand them back as if they were the entries' attributes.
        config.setGenerateOperationalAttributes(false);
        config.addAdditionalBindCredentials(BIND_DN, PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", LOOPBACK, 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        RDN rdn = new DN(rootSuffix).getRDN();
        Entry root = new Entry(rootSuffix);
        root.addAttribute("objectClass", "top", "extensibleObject");
        root.addAttribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
        server.add(root);
        Entry services = new Entry("ou=services," + rootSuffix);
        services.addAttribute("objectClass", "top", "organizationalUnit");
        services.addAttribute("ou", "services");
        server.add(services);
        server.startListening();
        return new DirectoryServerStandIn(server);
    }

    /** The host the server listens on. */
    public String getHost() {
        return LOOPBACK.getHostAddress();
    }

    public int getPort() {
        return server.getListenPort();
    }

    public void stop() {
        server.shutDown(true);
    }
}
