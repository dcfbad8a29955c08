/*
 * Registers the XML schema of the service "cvsvc" in memory and, if its entries are missing, in
 * the directory. It then checks FileBasedSmsObject's conversion in both directions. A create turns
 * "name=value" strings into one JSON file per configuration entry, typed by the schema syntax. A
 * read turns those files back into value sets. A second test reads the schema through
 * ServiceSchemaManager, its defaults and the JSON converter, and checks what happens with unknown
 * services and values that don't fit the schema.
 */
package org.braledex.openam.sm;

import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.braledex.openam.sm.SmsTestSupport.TOKEN;
import static org.braledex.openam.sm.SmsTestSupport.attrs;
import static org.braledex.openam.sm.SmsTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.SMSSchema;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import com.sun.identity.sm.ldap.SMSLdapObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.directory.TestDirectory;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test service's schema is kept in both stores, so that whichever the program's SMS object reads gives it. */
class SchemaConversionTest {

    /**
     * DN of the service node under the root suffix; its version node, ou=1.0, holds the schema
     * XML.
     */
    static final String SERVICE = "ou=cvsvc,ou=services," + R;
    static final String GROUP = "ou=default,ou=OrganizationConfig,ou=1.0," + SERVICE;
    /**
     * Global boolean gflag; organization number count with default 3, list names and single label;
     * subschema sub, with multiple inheritance and a number port, holding subschema inner with a
     * decimal ratio.
     */
    static final String SCHEMA = "<ServicesConfiguration><Service name=\"cvsvc\" version=\"1.0\"><Schema>"
            + "<Global><AttributeSchema name=\"gflag\" type=\"single\" syntax=\"boolean\"/></Global><Organization>"
            + "<AttributeSchema name=\"count\" type=\"single\" syntax=\"number\"><DefaultValues><Value>3</Value>"
            + "</DefaultValues></AttributeSchema><AttributeSchema name=\"names\" type=\"list\" syntax=\"string\"/>"
            + "<AttributeSchema name=\"label\" type=\"single\" isSearchable=\"yes\"/>"
            + "<SubSchema name=\"sub\" inheritance=\"multiple\"><AttributeSchema name=\"port\" syntax=\"number\"/>"
            + "<SubSchema name=\"inner\"><AttributeSchema name=\"ratio\" syntax=\"decimal\"/></SubSchema></SubSchema>"
            + "</Organization></Schema></Service></ServicesConfiguration>";

    /**
     * A new directory for each test, used as the configuration directory that data() reads from.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void registerSchema() throws Exception {
        TestDirectory.start();
        SchemaMemory.loadServiceSchema(SMSSchema.getXMLDocument(SCHEMA, false));
        SMSLdapObject ldap = new SMSLdapObject();
        // Creating only when absent lets the class run again against a directory that already has
        // the service entries.
        if (!ldap.entryExists(TOKEN, uid(SERVICE))) {
            ldap.create(TOKEN, uid(SERVICE), attrs("objectclass=top"));
            ldap.create(TOKEN, uid("ou=1.0," + SERVICE), attrs("objectclass=top", "sunServiceSchema=" + SCHEMA));
        }
    }

    @Test
    void storesTypedValuesAndReadsThemBack() throws Exception {
        // Set before anything is written, so the files created below land in dir, where data()
        // looks for them.
        System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, dir.toString());
        FileBasedSmsObject sms = new FileBasedSmsObject(R);
        sms.create(TOKEN, uid(GROUP), attrs("objectclass=top", "sunKeyValue=count=5", "sunKeyValue=names=a",
                "sunKeyValue=names=b", "sunxmlKeyValue=label=x"));
        sms.create(TOKEN, uid("ou=one," + GROUP), attrs("sunserviceID=sub", "sunKeyValue=port=8080"));
        sms.create(TOKEN, uid("ou=two,ou=one," + GROUP), attrs("sunserviceID=inner", "sunKeyValue=ratio=0.5"));
        sms.create(TOKEN, uid("ou=default,ou=GlobalConfig,ou=1.0," + SERVICE), attrs("sunKeyValue=gflag=false"));

        // Files follow realm/root/<service>/<version>/<config type>/<group>.json, and
        // subconfigurations sit in a folder named after their parent.
        Map<?, ?> group = data("realm/root/cvsvc/1.0/OrganizationConfig/default.json");
        assertEquals(5, group.get("count"));
        assertEquals(List.of("a", "b"), group.get("names"));
        assertEquals("x", group.get("label"));
        assertEquals(8080, data("realm/root/cvsvc/1.0/OrganizationConfig/default/one.json").get("port"));
        assertEquals(0.5, data("realm/root/cvsvc/1.0/OrganizationConfig/default/one/two.json").get("ratio"));
        assertEquals(false, data("realm/root/cvsvc/1.0/GlobalConfig/default.json").get("gflag"));

        // Reading regroups the typed JSON values into "name=value" strings under their original
        // attribute keys.
        Map<String, Set<String>> read = sms.read(TOKEN, uid(GROUP));
        assertEquals(Set.of("count=5", "names=a", "names=b"), read.get("sunKeyValue"));
        assertEquals(Set.of("label=x"), read.get("sunxmlKeyValue"));
        assertEquals(Set.of("ratio=0.5"), sms.read(TOKEN, uid("ou=two,ou=one," + GROUP)).get("sunKeyValue"));
        // Reading the version node returns the stored schema XML, including the nested "inner"
        // subschema.
        assertTrue(sms.read(TOKEN, uid("ou=1.0," + SERVICE)).get("sunServiceSchema").iterator().next()
                .contains("name=\"inner\""));
    }

    /**
     * Returns only the "data" object of the JSON file; the file's other top-level fields are not
     * checked.
     */
    private Map<?, ?> data(String file) throws IOException {
        return (Map<?, ?>) new ObjectMapper().readValue(dir.resolve(file).toFile(), Map.class).get("data");
    }

    @Test
    void readsSchemasAndRefusesWhatTheyDoNotDescribe() throws Exception {
        ServiceSchemaManager manager = new ServiceSchemaManager("cvsvc", TOKEN);
        ServiceSchema organization = manager.getOrganizationSchema();
        assertEquals("multiple", organization.getSubSchema("sub").getInheritance());
        assertNull(manager.getUserSchema());
        // Every organization attribute gets an entry: count has its default "3", and names and
        // label have empty sets because they declare no defaults.
        assertEquals(Map.of("count", Set.of("3"), "names", Set.of(), "label", Set.of()),
                DefaultConfigServiceHolder.get().getDefaultsForService(manager.getSchema(SchemaType.ORGANIZATION)));

        // An unknown service makes the two-argument constructor throw, while the form with false
        // builds a manager whose organization schema is null.
        assertThrows(ServiceNotFoundException.class, () -> new ServiceSchemaManager("nosuchsvc", TOKEN));
        assertNull(new ServiceSchemaManager("nosuchsvc", TOKEN, false).getOrganizationSchema());

        SmsJsonConverterFactory factory = InjectorHolder.getInstance(SmsJsonConverterFactory.class);
        // With true, "many" is rejected for the number attribute count; with false, it passes
        // through as a plain string.
        assertThrows(IllegalArgumentException.class,
                () -> factory.create(organization, true).toJson(Map.of("count", Set.of("many")), true));
        assertEquals(Map.of("count", "many"),
                factory.create(organization, true).toJson(Map.of("count", Set.of("many")), false).asMap());
        // A converter built with false rejects this JSON holding only an _id with an IOException.
        assertThrows(IOException.class,
                () -> factory.create(organization, false).fromJson("/", JsonValue.json(Map.of("_id", "x"))));
    }
}
