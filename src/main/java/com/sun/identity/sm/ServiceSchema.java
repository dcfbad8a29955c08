package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.shared.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One schema of a service (global, organization, ...) or one of its sub-schemas: an element holding
 * {@code AttributeSchema} and {@code SubSchema} elements.
 */
public class ServiceSchema {

    private final String serviceName;
    private final SchemaType type;
    private final Element element;

    /**
     * The element belongs to the document of the whole service schema, and changes made through it
     * are written back by store(). A sub-schema keeps the type of the schema it sits in.
     */
    ServiceSchema(String serviceName, SchemaType type, Element element) {
        this.serviceName = serviceName;
        this.type = type;
        this.element = element;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The type of the service schema this schema belongs to.
     *
     * @return the type.
     */
    public SchemaType getServiceType() {
        return type;
    }

    /**
     * A sub-schema.
     *
     * @param name the sub-schema's name.
     * @return the sub-schema, or null when there is none with the name.
     * @throws SMSException when the schema cannot be read.
     */
    public ServiceSchema getSubSchema(String name) throws SMSException {
        // Names are compared without regard to case. When several sub-schemas share a name, the
        // first one in document order wins.
        Element subSchema = named(children(element, "SubSchema"), name);
        return subSchema == null ? null : new ServiceSchema(serviceName, type, subSchema);
    }

    /**
     * How a sub-schema is instantiated: {@code single} or {@code multiple}.
     *
     * @return the inheritance, or null when the element gives none.
     */
    public String getInheritance() {
        // Checking first makes a missing attribute give null instead of the DOM's empty string.
        return element.hasAttribute("inheritance") ? element.getAttribute("inheritance") : null;
    }

    /**
     * The schema of an attribute, its name compared without regard to case.
     *
     * @param name the attribute's name.
     * @return the attribute schema, or null when the schema has no such attribute.
     */
    public AttributeSchema getAttributeSchema(String name) {
        Element attribute = named(children(element, "AttributeSchema"), name);
        return attribute == null ? null : new AttributeSchema(attribute);
    }

    /**
     * The schemas of all attributes, in document order.
     *
     * @return the attribute schemas.
     */
    public List<AttributeSchema> getAttributeSchemas() {
        List<AttributeSchema> attributes = new ArrayList<>();
        children(element, "AttributeSchema").forEach(attribute -> attributes.add(new AttributeSchema(attribute)));
        return attributes;
    }

    /**
     * Adds a sub-schema and stores the service's schema.
     *
     * @param subSchema A document whose first {@code SubSchema} element is the sub-schema.
     * @throws SMSException If there is already a sub-schema of that name, or the schema cannot be stored.
     * @throws SSOException If the admin token is not valid.
     */
    public void addSubSchema(Document subSchema) throws SMSException, SSOException {
        Element added = (Element) XMLUtils.getChildNode(subSchema, "SubSchema");
        // The duplicate check ignores case, the same way lookups do.
        if (named(children(element, "SubSchema"), added.getAttribute("name")) != null) {
            throw new SMSException("Sub-schema already exists: " + added.getAttribute("name"),
                    "sms-sub-schema-already-exists");
        }
        // A node from another document cannot be appended directly. importNode makes a deep copy
        // owned by this schema's document.
        element.appendChild(element.getOwnerDocument().importNode(added, true));
        // The DOM is changed before storing, so if storing fails the in-memory schema still holds
        // the new sub-schema.
        store();
    }

    /**
     * Replaces the sub-schemas of a name, or adds the sub-schema when there is none, and stores the service's
     * schema.
     *
     * @param name The name of the sub-schema to replace.
     * @param subSchema A document whose first {@code SubSchema} element is the new sub-schema.
     * @throws SMSException If the schema cannot be stored.
     * @throws SSOException If the admin token is not valid.
     */
    public void replaceSubSchema(String name, Document subSchema) throws SMSException, SSOException {
        // Every sub-schema of the name, in any case, is removed. The new one goes after the
        // remaining children, not where the old one was.
        removeNamed(name);
        element.appendChild(element.getOwnerDocument().importNode(XMLUtils.getChildNode(subSchema, "SubSchema"),
                true));
        store();
    }

    /**
     * Removes the sub-schemas of a name and stores the service's schema.
     *
     * @param name The name of the sub-schema.
     * @throws SMSException If there is no such sub-schema, or the schema cannot be stored.
     * @throws SSOException If the admin token is not valid.
     */
    public void removeSubSchema(String name) throws SMSException, SSOException {
        if (!removeNamed(name)) {
            throw new SMSException("No such sub-schema: " + name, "sms-invalid-sub-schema");
        }
        store();
    }

    /**
     * Removes every sub-schema of the name.
     *
     * @return Whether there was one.
     */
    private boolean removeNamed(String name) {
        List<Element> old = children(element, "SubSchema");
        // children gives a fresh list, so filtering it leaves the DOM as it is until the
        // removeChild calls below.
        old.removeIf(subSchema -> !subSchema.getAttribute("name").equalsIgnoreCase(name));
        old.forEach(element::removeChild);
        return !old.isEmpty();
    }

    /**
     * Sets the default values of attributes of this schema and stores the service's schema; names that the schema
     * has no attribute of are left out.
     *
     * @param defaults The default values by attribute name.
     * @throws SMSException If the schema cannot be stored.
     * @throws SSOException If the admin token is not valid.
     */
    public void setAttributeDefaults(Map<String, Set<String>> defaults) throws SMSException, SSOException {
        for (Element attribute : children(element, "AttributeSchema")) {
            // Here attribute names are matched exactly, with case, unlike getAttributeSchema. An
            // attribute whose name is absent from the map keeps its defaults.
            Set<String> values = defaults.get(attribute.getAttribute("name"));
            if (values != null) {
                // All existing DefaultValues elements are replaced by a single new one. An empty
                // set leaves an empty DefaultValues element.
                children(attribute, "DefaultValues").forEach(attribute::removeChild);
                Element defaultValues = (Element) attribute.appendChild(
                        element.getOwnerDocument().createElement("DefaultValues"));
                for (String value : values) {
                    defaultValues.appendChild(element.getOwnerDocument().createElement("Value")).setTextContent(value);
                }
            }
        }
        // The schema is stored even when no name matched.
        store();
    }

    /**
     * Stores the whole schema that this one is part of, with the admin token.
     */
    private void store() throws SMSException, SSOException {
        Node schema = element;
        // Sub-schemas can sit at any depth, so this walks up to the enclosing Schema element and
        // stores it whole. The version is read from Schema's parent Service element.
        while (!"Schema".equals(schema.getNodeName())) {
            schema = schema.getParentNode();
        }
        // Storing always uses the admin token, not the token the schema was read with.
        ServiceSchemaManager.storeSchema(AdminTokenAction.getInstance().run(), serviceName, schema,
                ((Element) schema.getParentNode()).getAttribute("version"));
    }

    private static Element named(List<Element> elements, String name) {
        return elements.stream().filter(e -> e.getAttribute("name").equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Only direct element children whose name matches exactly. The result is a new list, so
     * callers may remove nodes from the DOM while walking it.
     */
    static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
