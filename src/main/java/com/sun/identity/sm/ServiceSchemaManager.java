package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.braledex.openam.services.datastore.DataStoreId;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives the schemas of a service, read from the service schema entry
 * {@code ou=<version>,ou=<service>,ou=services,R} of the configuration store. Built from a name alone, it reads
 * version 1.0, or else the version the service is registered at.
 */
public class ServiceSchemaManager {

    /**
     * The first version tried when none is given.
     */
    private static final String VERSION = "1.0";

    private final String serviceName;
    private final SSOToken token;
    private final Element schema;

    /**
     * Reads the schema of a registered service.
     *
     * @param serviceName the service.
     * @param token the caller's token.
     * @throws ServiceNotFoundException when the service has no schema.
     * @throws SMSException when the schema cannot be read.
     * @throws SSOException when the token is invalid.
     */
    public ServiceSchemaManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this(serviceName, null, token);
    }

    /**
     * Reads the schema of a version of a registered service; for a null version, 1.0 or else the version the
     * service is registered at.
     */
    ServiceSchemaManager(String serviceName, String version, SSOToken token) throws SMSException, SSOException {
        this.serviceName = serviceName;
        this.token = token;
        this.schema = readSchema(serviceName, version, token, true);
    }

    /**
     * Reads the schema of a service.
     *
     * @param serviceName the service.
     * @param token the caller's token.
     * @param mustExist whether a service without a schema is refused; otherwise every schema getter gives null.
     * @throws SMSException when the schema cannot be read, or is missing and must exist.
     */
    public ServiceSchemaManager(String serviceName, SSOToken token, boolean mustExist) throws SMSException {
        this.serviceName = serviceName;
        this.token = token;
        // This constructor declares only SMSException, so token failures are wrapped.
        try {
            this.schema = readSchema(serviceName, null, token, mustExist);
        } catch (SSOException e) {
            throw new SMSException(e, "sms-INVALID_SSO_TOKEN");
        }
    }

    /**
     * Reads the schema at the given version; for none, at 1.0, then at each version the service is registered at.
     */
    private static Element readSchema(String serviceName, String version, SSOToken token, boolean mustExist)
            throws SMSException, SSOException {
        SMSObject sms = SmsObjectResolver.getSmsObjectInstance();
        // For a null version: 1.0 first, then each registered version in the order subEntries
        // gives them. The set keeps 1.0 from being read twice.
        Set<String> versions = new LinkedHashSet<>(List.of(version == null ? VERSION : version));
        if (version == null) {
            // The parent of any version's schema DN is the service node, so 1.0 here only serves
            // to reach ou=<service>.
            versions.addAll(sms.subEntries(token, ServiceConfig.uid(ServiceManager.schemaDn(serviceName, VERSION)
                    .getParent(), DataStoreId.DEFAULT), "*", 0, false, false));
        }
        for (String candidate : versions) {
            Map<String, Set<String>> attributes = sms.read(token,
                    ServiceConfig.uid(ServiceManager.schemaDn(serviceName, candidate), DataStoreId.DEFAULT));
            // A null read is treated as no schema. The attribute name is matched without regard to
            // case.
            Set<String> xml = attributes == null ? null : attributes.entrySet().stream()
                    .filter(attribute -> "sunServiceSchema".equalsIgnoreCase(attribute.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            // Only the first value is parsed. An entry without the attribute, or with no values,
            // moves on to the next candidate version.
            if (xml != null && !xml.isEmpty()) {
                return (Element) XMLUtils.getChildNode(SMSSchema.getXMLDocument(xml.iterator().next(), false),
                        "Schema");
            }
        }
        // With mustExist false the schema stays null, and getSchema then gives null for every
        // type.
        if (mustExist) {
            throw new ServiceNotFoundException("Service not found: " + serviceName);
        }
        return null;
    }

    public ServiceSchema getGlobalSchema() throws SMSException {
        return getSchema(SchemaType.GLOBAL);
    }

    public ServiceSchema getOrganizationSchema() throws SMSException {
        return getSchema(SchemaType.ORGANIZATION);
    }

    public ServiceSchema getUserSchema() throws SMSException {
        return getSchema(SchemaType.USER);
    }

    /**
     * One of the service's schemas.
     *
     * @param type the schema's type.
     * @return the schema, or null when the service has none of that type.
     * @throws SMSException when the schema cannot be read.
     */
    public ServiceSchema getSchema(SchemaType type) throws SMSException {
        if (schema == null) {
            return null;
        }
        // Only the first element of the type is used.
        List<Element> elements = ServiceSchema.children(schema, type.getElementName());
        return elements.isEmpty() ? null : new ServiceSchema(serviceName, type, elements.get(0));
    }

    /**
     * Replaces the service's schema with the schema of the service's {@code Service} element in a services
     * document.
     *
     * @param xml The XML of the {@code ServicesConfiguration} document.
     * @throws SMSException If the document holds no schema of the service, or the schema cannot be stored.
     * @throws SSOException If the token is not valid.
     * @throws IOException If the XML cannot be read.
     */
    public void replaceSchema(InputStream xml) throws SMSException, SSOException, IOException {
        // The whole stream is read into memory as UTF-8 and is not closed here.
        NodeList services = SMSSchema.getXMLDocument(new String(xml.readAllBytes(), StandardCharsets.UTF_8), false)
                .getElementsByTagName("Service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // The first Service element whose name matches without regard to case wins. Its own
            // version attribute chooses the entry written. The schema this manager holds is not
            // reread, so the getters still give the schema read at construction.
            if (serviceName.equalsIgnoreCase(service.getAttribute("name"))) {
                storeSchema(token, serviceName, XMLUtils.getChildNode(service, "Schema"),
                        service.getAttribute("version"));
                return;
            }
        }
        throw new SMSException("No schema of " + serviceName + " in the XML", "sms-invalid-xml-document");
    }

    /**
     * Stores a service's schema in its schema entry.
     *
     * @param token The token to act with.
     * @param serviceName The service.
     * @param schema The {@code Schema} element.
     * @param version The service's version.
     * @throws SMSException If the schema cannot be stored.
     * @throws SSOException If the token is not valid.
     */
    static void storeSchema(SSOToken token, String serviceName, Node schema, String version)
            throws SMSException, SSOException {
        // REPLACE_ATTRIBUTE swaps every value of sunServiceSchema for this single XML string.
        ModificationItem replace = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("sunServiceSchema", SMSSchema.schemaToXML(schema, serviceName, version)));
        SmsObjectResolver.getSmsObjectInstance().modify(token,
                ServiceConfig.uid(ServiceManager.schemaDn(serviceName, version), DataStoreId.DEFAULT),
                new ModificationItem[] {replace});
    }
}
