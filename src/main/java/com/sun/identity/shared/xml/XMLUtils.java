package com.sun.identity.shared.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Prints a node as XML text, without an XML declaration.
     *
     * @param node the node.
     * @return the text.
     */
    public static String print(Node node) {
        try {
            // A new transformer on each call, as Transformer instances are not thread-safe.
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // Checked transform failures become unchecked, so callers need no handler.
            throw new IllegalStateException("Cannot print XML node " + node.getNodeName(), e);
        }
    }

    /**
     * Finds the first element with the name below a node, in document order, at any depth; for a document, its
     * root element counts.
     *
     * @param parentNode the node to look below.
     * @param childName the element name.
     * @return the element, or null when there is none.
     */
    public static Node getChildNode(Node parentNode, String childName) {
        // The search is depth-first: an element's descendants are searched before its later
        // siblings. The parent itself is never matched.
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // The match is exact and case-sensitive against the node name, so a prefixed name
                // only matches its prefixed form.
                Node found = childName.equals(child.getNodeName()) ? child : getChildNode(child, childName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
