package org.braledex.openam.sm.annotations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.braledex.openam.sm.SmsAnnotatedServiceRegistry;
import org.braledex.openam.sm.annotations.adapters.AttributeSchemaBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the service schema XML of an annotated service:
 * {@code ServicesConfiguration > Service(name, version) > Schema > Global | Organization | Dynamic | User}, each
 * holding {@code AttributeSchema} and {@code SubSchema} elements. A global scope gives the Global schema, a realm
 * scope the Organization schema, an identity scope the User schema, and {@code @Dynamic} attributes are also listed
 * in the Dynamic schema; a service scope gathers its sub-services. A collection holds its attributes in the
 * multiple-instance sub-schema named {@value SmsAnnotatedServiceRegistry#INSTANCE_SUB_SCHEMA_NAME}.
 */
@Singleton
public class SchemaBuilder {

    /**
     * Schema types are appended in this order, whatever order the parts add them in.
     */
    private static final List<String> SCHEMA_TYPES = List.of("Global", "Organization", "Dynamic", "User");

    /**
     * Builds the schema of a service.
     *
     * @param service The annotated service.
     * @return The services document, with one {@code Service} element.
     */
    public Document buildSchema(AnnotatedService<?> service) {
        Document document = newDocument();
        Element serviceElement = append(append(document, "ServicesConfiguration"), "Service");
        serviceElement.setAttribute("name", service.getName());
        serviceElement.setAttribute("version", service.getVersion());
        Element schema = describe(append(serviceElement, "Schema"), service);
        schema.setAttribute("i18nFileName", service.getI18nFileName());

        Map<String, Element> schemaTypes = new HashMap<>();
        // A service scope contributes its sub-services, and any other scope contributes the
        // service itself.
        List<AnnotatedService<?>> parts = service.isService() ? service.getSubServices() : List.of(service);
        for (AnnotatedService<?> part : parts) {
            // The scope checks are independent; a part in several scopes adds its attributes to
            // each schema.
            if (part.isGlobal()) {
                addCollectionOrConfig(schemaType(schemaTypes, document, "Global"), part);
            }
            if (part.isRealm()) {
                addCollectionOrConfig(schemaType(schemaTypes, document, "Organization"), part);
            }
            if (part.isIdentity()) {
                addCollectionOrConfig(schemaType(schemaTypes, document, "User"), part);
            }
            for (AnnotatedAttribute attribute : part.getAttributes()) {
                // Dynamic attributes get a second, separate AttributeSchema element in the Dynamic
                // schema, besides their scope's own.
                if (attribute.getDynamicAnnotation().isPresent()) {
                    schemaType(schemaTypes, document, "Dynamic").appendChild(attributeSchema(document, attribute));
                }
            }
        }
        // Types that no part used are left out. For example, a realm part with one @Dynamic
        // attribute gives Organization, then Dynamic.
        SCHEMA_TYPES.stream().filter(schemaTypes::containsKey).forEach(type -> schema.appendChild(schemaTypes.get(type)));
        return document;
    }

    /**
     * Builds the schema of an id-repo type: the multiple-instance sub-schema, named after the type, that the
     * identity repository service's Organization schema holds.
     *
     * @param service The annotated id-repo type.
     * @return A document whose root is the {@code SubSchema} element.
     */
    public Document buildIdRepoSchema(AnnotatedService<?> service) {
        Document document = newDocument();
        Element subSchema = describe(append(document, "SubSchema"), service);
        subSchema.setAttribute("i18nFileName", service.getI18nFileName());
        subSchema.setAttribute("inheritance", "multiple");
        addConfig(subSchema, service);
        return document;
    }

    private static Element schemaType(Map<String, Element> schemaTypes, Document document, String type) {
        // The type name is also the element's tag. Every part shares one element per type, so two
        // realm-scoped parts fill the same Organization element.
        return schemaTypes.computeIfAbsent(type, document::createElement);
    }

    private void addCollectionOrConfig(Element parent, AnnotatedService<?> service) {
        if (service.isCollection()) {
            Element instance = describe(append(parent, "SubSchema"), service);
            // This replaces the name that describe() set: an instance sub-schema always has the
            // fixed name.
            instance.setAttribute("name", SmsAnnotatedServiceRegistry.INSTANCE_SUB_SCHEMA_NAME);
            instance.setAttribute("inheritance", "multiple");
            addConfig(instance, service);
        } else {
            addConfig(parent, service);
        }
    }

    private void addConfig(Element parent, AnnotatedConfig config) {
        for (AnnotatedAttribute attribute : config.getAttributes()) {
            parent.appendChild(attributeSchema(parent.getOwnerDocument(), attribute));
        }
        for (AnnotatedSubConfig subConfig : config.getSubConfigs()) {
            Element subSchema = describe(append(parent, "SubSchema"), subConfig);
            // A Multiple sub-config allows many named instances, and any other sub-config allows
            // one.
            subSchema.setAttribute("inheritance", subConfig.isCollection() ? "multiple" : "single");
            addConfig(subSchema, subConfig);
        }
    }

    /**
     * Sets the name, resource name and i18n key of a schema element; the configuration UI hides an element whose
     * i18n key is empty.
     */
    private static Element describe(Element element, AnnotatedConfig config) {
        element.setAttribute("name", config.getName());
        element.setAttribute("resourceName", config.getResourceName());
        element.setAttribute("i18nKey", config.isHiddenFromConfigUi() ? "" : config.getDescriptionKey());
        return element;
    }

    private static Element attributeSchema(Document document, AnnotatedAttribute attribute) {
        Element element = document.createElement("AttributeSchema");
        element.setAttribute("name", attribute.attributeName);
        element.setAttribute("type", attribute.getType().name().toLowerCase());
        element.setAttribute("syntax", attribute.getSyntax().name().toLowerCase());
        // Lowercased with underscores removed: a constant named X_Y gives "xy".
        attribute.getUiType().ifPresent(ui -> element.setAttribute("uitype", ui.name().toLowerCase().replace("_", "")));
        element.setAttribute("i18nKey", attribute.hiddenFromConfigUi ? "" : attribute.i18nKey);
        element.setAttribute("resourceName", attribute.resourceName);
        element.setAttribute("order", String.valueOf(attribute.order));
        if (!attribute.validators.isEmpty()) {
            element.setAttribute("validator",
                    attribute.validators.stream().map(Class::getName).collect(Collectors.joining(",")));
        }
        // A minimum length of zero or less is left out of the schema.
        if (attribute.minLength > 0) {
            element.setAttribute("minimumLength", String.valueOf(attribute.minLength));
        }
        attribute.numberRange.ifPresent(range -> {
            element.setAttribute("rangeStart", String.valueOf(range.getFirst()));
            element.setAttribute("rangeEnd", String.valueOf(range.getSecond()));
        });
        AttributeSchemaBuilder builder = new AttributeSchemaBuilder();
        attribute.augmentAttributeSchema(builder);
        // Choices from the choice-values class and from the adapter can both be present. The class
        // name element comes first.
        if (attribute.choiceValues != null || !builder.getChoiceValues().isEmpty()) {
            Element choices = append(element, "ChoiceValues");
            if (attribute.choiceValues != null) {
                append(choices, "ChoiceValuesClassName").setAttribute("className", attribute.choiceValues.getName());
            }
            builder.getChoiceValues().forEach((value, i18nKey) -> {
                Element choice = append(choices, "ChoiceValue");
                choice.setAttribute("i18nKey", i18nKey);
                choice.setTextContent(value);
            });
        }
        // The DefaultValues and ExampleValue elements are written only when they hold something.
        if (!attribute.defaultValues.isEmpty()) {
            Element defaults = append(element, "DefaultValues");
            attribute.defaultValues.forEach(value -> append(defaults, "Value").setTextContent(value));
        }
        if (!attribute.exampleValue.isEmpty()) {
            append(append(element, "ExampleValue"), "Value").setTextContent(attribute.exampleValue);
        }
        return element;
    }

    private static Element append(Node parent, String name) {
        // A Document has no owner document, so it creates its own elements.
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(document.createElement(name));
    }

    private static Document newDocument() {
        try {
            // The document is created empty; nothing is parsed.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
