/*
 * Builds the service schema XML for one annotated interface and checks it with XPath queries. Both
 * is a SERVICE-scoped config. Its nested interfaces add a GLOBAL-scoped set holding a dynamic enum
 * attribute and a singleton sub-config, plus a collection config with one required, hidden list
 * attribute. The test asserts the order of the schema sections, the mapping of an enum to a single
 * choice, where dynamic and sub-config attributes appear, and that the collection becomes a
 * multiple-inheritance "instance" sub-schema under Organization.
 */
package org.braledex.openam.sm.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.braledex.am.config.Dynamic;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class SchemaBuilderTest {

    private static final XPath XPATH = XPathFactory.newInstance().newXPath();

    public enum Mode { ON, OFF }

    @Config(name = "both", scope = Config.Scope.SERVICE)
    public interface Both {
        @Config(scope = Config.Scope.GLOBAL)
        interface Globals {
            @Attribute(order = 1) @Dynamic default Mode mode() { return Mode.ON; }
            @SubConfig Singleton<Child> child();
        }

        @Config(collection = true)
        interface Things {
            @Attribute(order = 1, requiredValue = true, hiddenFromConfigUi = true) List<Integer> sizes();
        }

        interface Child {
            @Attribute(order = 1) default boolean flag() { return true; }
        }
    }

    private final AnnotatedServiceFactory factory = InjectorHolder.getInstance(AnnotatedServiceFactory.class);
    private final SchemaBuilder schemaBuilder = InjectorHolder.getInstance(SchemaBuilder.class);

    @Test
    void serviceSchemaPutsEachScopeInItsSchemaAndCollectionsInTheInstanceSubSchema() throws Exception {
        Document xml = schemaBuilder.buildSchema(factory.create(Both.class));

        Node schema = node(xml, "/ServicesConfiguration/Service[@name='both' and @version='1.0']/Schema");
        // The trailing space is expected because name() of a missing fourth child is the empty
        // string, so the schema has exactly three sections, in the order Global, Organization,
        // Dynamic.
        assertEquals("Global Organization Dynamic ", xpath(schema, "concat(name(*[1]), ' ', name(*[2]), ' ', "
                + "name(*[3]), ' ', name(*[4]))"));
        // The enum Mode maps to type single_choice with syntax string, its default ON comes from
        // mode(), and its choices follow declaration order: ON, then OFF.
        assertEquals("single_choice string ON ON OFF", xpath(node(schema, "Global/AttributeSchema[@name='mode']"),
                "concat(@type, ' ', @syntax, ' ', DefaultValues/Value, ' ', ChoiceValues/ChoiceValue[1], ' ', "
                + "ChoiceValues/ChoiceValue[2])"));
        // @Dynamic puts mode in the Dynamic section as well as in Global, where the previous
        // assertion finds it.
        assertEquals("mode", xpath(schema, "Dynamic/AttributeSchema/@name"));
        // The Singleton sub-config becomes a single-inheritance sub-schema named after the method,
        // and it carries Child's default true.
        assertEquals("true", xpath(schema, "Global/SubSchema[@name='child' and @inheritance='single']"
                + "/AttributeSchema[@name='flag']/DefaultValues/Value"));
        // List<Integer> gives list, number and orderedlist. The double space is the empty @i18nKey
        // expected for an attribute hidden from the config UI, and requiredValue = true appears as
        // the RequiredValueValidator.
        assertEquals("list number orderedlist  com.sun.identity.sm.RequiredValueValidator", xpath(node(schema,
                "Organization/SubSchema[@name='instance' and @inheritance='multiple']/AttributeSchema[@name='sizes']"),
                "concat(@type, ' ', @syntax, ' ', @uitype, ' ', @i18nKey, ' ', @validator)"));
    }

    private static Node node(Node node, String expression) throws Exception {
        // With NODE as the result type, this returns the first node the expression selects, or
        // null if it selects none.
        return (Node) XPATH.evaluate(expression, node, XPathConstants.NODE);
    }

    private static String xpath(Node node, String expression) throws Exception {
        // Returns the string value of the expression; an expression that selects nothing yields
        // the empty string rather than null.
        return XPATH.evaluate(expression, node);
    }
}
