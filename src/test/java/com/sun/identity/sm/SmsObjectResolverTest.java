/*
 * Checks which SMS object SmsObjectResolver.getSmsObjectInstance returns for the settings it is
 * given. With no setting, or with the embedded LDAP class named, the result is a SmsWrapperObject;
 * an unknown class name gives an SMSException whose cause is ClassNotFoundException; with JSON
 * debug on, the result is a SmsObjectJsonLoggingDecorator that writes one JSON line per call. Each
 * case goes through resolve, which sets the settings, loads the resolver classes in a new class
 * loader, calls the method, and then clears the settings.
 */
package com.sun.identity.sm;

import static org.braledex.openam.sm.SmsTestSupport.R;
import static org.braledex.openam.sm.SmsTestSupport.TOKEN;
import static org.braledex.openam.sm.SmsTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.braledex.directory.TestDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resolver builds its object once per class loader, so each case loads it afresh. */
class SmsObjectResolverTest {

    /**
     * System property that names the SMS class the resolver should build.
     */
    static final String CLASS_NAME = "com.sun.identity.sm.sms_object_class_name";

    /**
     * TestDirectory.start only starts a server on its first call, so this class can share the
     * server other test classes started.
     */
    @BeforeAll
    static void startDirectory() throws Exception {
        TestDirectory.start();
    }

    /** Calls getSmsObjectInstance of a freshly loaded resolver, with the settings given (cleared after). */
    private static Object resolve(String... settings) throws Throwable {
        // Where the resolver's compiled class comes from, so the new loader can define it again
        // from the same place.
        URL classes = SmsObjectResolver.class.getProtectionDomain().getCodeSource().getLocation();
        // Settings come as key/value pairs. They are set before the class loads, so they are in
        // place whether the resolver reads them at load time or at call time.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        // The parent is the resolver's own loader, so every class other than the resolver resolves
        // to the shared copy. That keeps assertInstanceOf against the test's SmsWrapperObject
        // meaningful.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, SmsObjectResolver.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only the resolver and its nested classes, whose names share its prefix, are
                // loaded child-first. Everything else is delegated to the parent.
                if (!name.startsWith(SmsObjectResolver.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the loading lock and checking findLoadedClass first stops a class from
                // being defined twice in this loader, which would fail with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            // The method is static, so it is invoked with a null receiver.
            return loader.loadClass(SmsObjectResolver.class.getName()).getMethod("getSmsObjectInstance").invoke(null);
        } catch (InvocationTargetException e) {
            // Reflection wraps what the method throws; rethrowing the cause lets assertThrows see
            // the SMSException itself.
            throw e.getCause();
        } finally {
            // The settings are cleared rather than restored, even when loading or the call fails,
            // so no later case inherits them.
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }

    @Test
    void resolvesTheConfiguredClass() throws Throwable {
        assertInstanceOf(SmsWrapperObject.class, resolve());
        assertInstanceOf(SmsWrapperObject.class, resolve(CLASS_NAME, "com.sun.identity.sm.ldap.SMSEmbeddedLdapObject"));
        // An unknown class name is reported as an SMSException, not as a raw
        // ClassNotFoundException.
        SMSException failure = assertThrows(SMSException.class, () -> resolve(CLASS_NAME, "com.example.NoSuchSms"));
        assertInstanceOf(ClassNotFoundException.class, failure.getCause());
    }

    @Test
    void logsEveryCallAsJsonWhenDebugIsOn(@TempDir Path dir) throws Throwable {
        // The debug directory is not created by the test; the log only exists afterwards if the
        // decorator writes it there.
        Path log = dir.resolve("debug/sms.json");
        SMSObject sms = (SMSObject) resolve(SmsObjectResolver.SMS_JSON_DEBUG_ENABLED, "true",
                SmsObjectResolver.LOG_FILE_SYSTEM_PROPERTY, log.toString());
        assertInstanceOf(SmsObjectJsonLoggingDecorator.class, sms);

        // Three calls give three outcomes: a true result, a null result for a missing entry, and a
        // failure from a malformed filter.
        assertTrue(sms.entryExists(TOKEN, uid(R)));
        assertNull(sms.read(TOKEN, uid("ou=nowhere," + R)));
        assertThrows(SMSException.class, () -> sms.search(TOKEN, uid(R), "(broken", 0, 0, false, false));

        List<String> lines = Files.readAllLines(log);
        // The failed search still adds a line, so there is one line per call.
        assertEquals(3, lines.size());
        Map<?, ?> first = new ObjectMapper().readValue(lines.get(0), Map.class);
        assertEquals("entryExists", first.get("operation"));
        // The arguments hold only the entry id; the token passed to the call is not among them.
        assertEquals(List.of(R), first.get("arguments"));
        assertEquals(true, first.get("result"));
        // The failing call's line carries an error field that includes the bad filter text.
        assertTrue(new ObjectMapper().readValue(lines.get(2), Map.class).get("error").toString().contains("(broken"));
    }
}
