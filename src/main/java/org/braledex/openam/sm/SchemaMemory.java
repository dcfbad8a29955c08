/*
 * Keeps the XML of service schemas and plugin schemas in two static concurrent maps, each keyed by
 * its names joined with "/" and lower-cased. loadServiceSchema walks a services document and
 * stores each Service element's converted schema through putServiceSchema, and the getters read
 * the same keys back.
 */
package org.braledex.openam.sm;

import com.sun.identity.shared.xml.XMLUtils;
import com.sun.identity.sm.SMSSchema;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the service and plugin schemas of the file-based configuration in memory, by service name (compared without
 * regard to case).
 */
public final class SchemaMemory {

    /**
     * ConcurrentHashMap lets loads and reads run on different threads, but it rejects null values,
     * so storing a null xml throws.
     */
    private static final Map<String, String> SERVICE_SCHEMAS = new ConcurrentHashMap<>();
    private static final Map<String, String> PLUGIN_SCHEMAS = new ConcurrentHashMap<>();

    private SchemaMemory() {
    }

    /**
     * Keeps the schema of every {@code Service} element of a services document.
     *
     * @param document the document.
     */
    public static void loadServiceSchema(Document document) {
        NodeList services = document.getElementsByTagName("Service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String name = service.getAttribute("name");
            putServiceSchema(name, SMSSchema.schemaToXML(XMLUtils.getChildNode(service, "Schema"), name,
                    service.getAttribute("version")));
        }
    }

    public static String getServiceSchema(String serviceName) {
        // Returns null when no schema was stored under that name in any case.
        return SERVICE_SCHEMAS.get(key(serviceName));
    }

    public static void putServiceSchema(String serviceName, String xml) {
        SERVICE_SCHEMAS.put(key(serviceName), xml);
    }

    public static String getPluginSchema(String serviceName, String interfaceName, String pluginSchemaName) {
        return PLUGIN_SCHEMAS.get(key(serviceName, interfaceName, pluginSchemaName));
    }

    public static void putPluginSchema(String serviceName, String interfaceName, String pluginSchemaName,
            String xml) {
        PLUGIN_SCHEMAS.put(key(serviceName, interfaceName, pluginSchemaName), xml);
    }

    private static String key(String... names) {
        // For example, ("Svc", "Intf", "Name") gives "svc/intf/name". Locale.ROOT keeps the
        // lower-casing the same whatever the default locale is.
        return String.join("/", names).toLowerCase(Locale.ROOT);
    }
}
