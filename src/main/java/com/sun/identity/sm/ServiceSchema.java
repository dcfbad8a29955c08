package com.sun.identity.sm;

import java.util.ArrayList;
import java.util.List;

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
        Element subSchema = named(children(element, "SubSchema"), name);
        return subSchema == null ? null : new ServiceSchema(serviceName, type, subSchema);
    }

    /**
     * How a sub-schema is instantiated: {@code single} or {@code multiple}.
     *
     * @return the inheritance, or null when the element gives none.
     */
    public String getInheritance() {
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

    private static Element named(List<Element> elements, String name) {
        return elements.stream().filter(e -> e.getAttribute("name").equalsIgnoreCase(name)).findFirst().orElse(null);
    }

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
