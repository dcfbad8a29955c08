package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.xml.XMLUtils;
import com.unboundid.ldap.sdk.DN;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.services.datastore.DataStoreId;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers and removes services. A service is the node {@code ou=<service>,ou=services,<root suffix>}; its schema
 * is kept, as the XML of its {@code Service} element, in the {@code sunServiceSchema} attribute of
 * {@code ou=<version>} below it.
 */
public class ServiceManager {

    private final SSOToken token;

    /**
     * Constructs the service manager.
     *
     * @param token The token to act with.
     */
    public ServiceManager(SSOToken token) {
        this.token = token;
    }

    /**
     * The names of the registered services.
     *
     * @return The names.
     * @throws SMSException If the services cannot be listed.
     * @throws SSOException If the token is not valid.
     */
    public Set<String> getServiceNames() throws SMSException, SSOException {
        // Service names are the child entries of ou=services under the root suffix, always read
        // from the default data store.
        return SmsObjectResolver.getSmsObjectInstance().subEntries(token,
                ServiceConfig.uid(servicesDn(), DataStoreId.DEFAULT), "*", 0, false, false);
    }

    /**
     * Registers every service of a services document.
     *
     * @param document The {@code ServicesConfiguration} document.
     * @return The names of the services registered.
     * @throws SMSException If a service cannot be stored.
     * @throws SSOException If the token is not valid.
     */
    public Set<String> registerService(Document document) throws SMSException, SSOException {
        // Keeps document order, and holds a name once even when the document has the service at
        // several versions.
        Set<String> names = new LinkedHashSet<>();
        // Finds Service elements at any depth, in document order.
        NodeList services = document.getElementsByTagName("Service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String name = service.getAttribute("name");
            String version = service.getAttribute("version");
            // Services are stored one at a time, so a failure stops the loop and leaves the
            // services before it stored.
            ServiceConfig.create(token, schemaDn(name, version), DataStoreId.DEFAULT, Map.of(
                    "objectclass", Set.of("top", "sunService"),
                    "ou", Set.of(version),
                    "sunServiceSchema", Set.of(SMSSchema.schemaToXML(XMLUtils.getChildNode(service, "Schema"), name,
                            version))));
            names.add(name);
        }
        return names;
    }

    /**
     * Registers every service of a services document.
     *
     * @param services The XML of the {@code ServicesConfiguration} document.
     * @return The names of the services registered.
     * @throws SMSException If the XML cannot be read, or a service cannot be registered.
     * @throws SSOException If the token is not valid.
     */
    public Set<String> registerServices(InputStream services) throws SMSException, SSOException {
        try {
            // The whole stream is read into memory and decoded as UTF-8. The stream is not closed
            // here, so the caller still owns it.
            return registerService(SMSSchema.getXMLDocument(
                    new String(services.readAllBytes(), StandardCharsets.UTF_8), false));
        } catch (IOException e) {
            throw new SMSException("Cannot read the services XML", e, "sms-invalid-xml-document");
        }
    }

    /**
     * The schema manager of a service.
     *
     * @param serviceName The service.
     * @param version The service's version.
     * @return The schema manager.
     * @throws SMSException If the service is not registered.
     * @throws SSOException If the token is not valid.
     */
    public ServiceSchemaManager getSchemaManager(String serviceName, String version)
            throws SMSException, SSOException {
        // The schema is read in the constructor, so an unregistered service fails here with
        // ServiceNotFoundException.
        return new ServiceSchemaManager(serviceName, version, token);
    }

    /**
     * Removes a version of a service: its schema and its configurations, and the service node once it holds no
     * other version.
     *
     * @param serviceName The service.
     * @param version The version.
     * @throws SMSException If the entries cannot be removed.
     * @throws SSOException If the token is not valid.
     */
    public void removeService(String serviceName, String version) throws SMSException, SSOException {
        SMSObject sms = SmsObjectResolver.getSmsObjectInstance();
        DN schemaDn = schemaDn(serviceName, version);
        // The version entry goes first, so the check below sees only the versions that remain.
        sms.delete(token, ServiceConfig.uid(schemaDn, DataStoreId.DEFAULT));
        SmsEntryUid service = ServiceConfig.uid(schemaDn.getParent(), DataStoreId.DEFAULT);
        // The service node is deleted only once no version entry is left below it.
        if (sms.subEntries(token, service, "*", 0, false, false).isEmpty()) {
            sms.delete(token, service);
        }
    }

    /**
     * The DN of the schema entry of a version of a service.
     */
    static DN schemaDn(String serviceName, String version) throws SMSException {
        // Example: ("myService", "1.0") gives ou=1.0,ou=myService,ou=services,<root suffix>.
        return ServiceConfig.child(ServiceConfig.child(servicesDn(), serviceName), version);
    }

    private static DN servicesDn() throws SMSException {
        return ServiceConfig.child(ServiceConfig.dn(RootSuffixProvider.getLdapRootSuffix()), "services");
    }
}
