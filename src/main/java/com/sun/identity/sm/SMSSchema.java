package com.sun.identity.sm;

import com.sun.identity.shared.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses and prints service schema XML. A stored service schema is
 * {@code <ServicesConfiguration><Service name=".." version=".."><Schema>..</Schema></Service></ServicesConfiguration>}.
 */
public final class SMSSchema {

    private SMSSchema() {
    }

    /**
     * Parses XML text.
     *
     * @param xml the text.
     * @param validating whether to validate against the document's DTD; otherwise no external DTD is loaded.
     * @return the document.
     * @throws SMSException when the text is not well formed, or not valid when validating.
     */
    public static Document getXMLDocument(String xml, boolean validating) throws SMSException {
        try {
            // Parses from an in-memory string, so there is no base URI for relative references.
            return builder(validating).parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Every parse failure, including a validation error, becomes one SMSException with the
            // code "sms-invalid-xml-document".
            throw new SMSException("Invalid service schema XML", e, "sms-invalid-xml-document");
        }
    }

    /**
     * Prints a service's {@code Schema} element inside its {@code Service} and {@code ServicesConfiguration}
     * elements.
     *
     * @param schemaNode the {@code Schema} element.
     * @param serviceName the service's name.
     * @param version the service's version.
     * @return the XML text.
     */
    public static String schemaToXML(Node schemaNode, String serviceName, String version) {
        try {
            Document document = builder(false).newDocument();
            Element service = document.createElement("Service");
            service.setAttribute("name", serviceName);
            service.setAttribute("version", version);
            // The schema node is copied into the new document, because a node from another
            // document cannot be appended directly. The copy is deep, so the whole schema subtree
            // comes along.
            service.appendChild(document.importNode(schemaNode, true));
            // appendChild returns the appended ServicesConfiguration, so Service is nested inside
            // it. The result is the envelope SMSSchema describes.
            document.appendChild(document.createElement("ServicesConfiguration")).appendChild(service);
            return XMLUtils.print(document);
        } catch (ParserConfigurationException e) {
            // Only a builder without validation is used here, so this is not a caller's error and
            // is left unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilder builder(boolean validating) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        if (!validating) {
            // Without this the parser would try to load the DOCTYPE's external DTD even when not
            // validating. This feature is specific to the Xerces-based parser.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                // Rethrown so that validity errors end the parse; left unhandled, a validating
                // parse reports them and carries on.
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder;
    }
}
