package org.braledex.openam.sm;

import com.sun.identity.setup.AMSetupServlet;

import java.nio.file.Path;

import org.braledex.directory.TestDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's main flow with file-based configuration on.
 */
class SmsAnnotatedServiceRegistryFileBasedTest {

    @TempDir
    static Path configuration;

    @BeforeAll
    static void fileBasedConfiguration() throws Exception {
        TestDirectory.start();
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty(AMSetupServlet.CONFIGURATION_DIRECTORY, configuration.toString());
    }

    @Test
    void mainFlow() throws Exception {
        RegistryTestServices.mainFlow();
    }
}
