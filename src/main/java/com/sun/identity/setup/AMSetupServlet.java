package com.sun.identity.setup;

import com.iplanet.am.util.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;

/**
 * The server's setup state: where the file-based configuration is kept, and whether it has been set up.
 */
public final class AMSetupServlet {

    /** The setting naming the file-based configuration directory. */
    public static final String CONFIGURATION_DIRECTORY = "com.sun.identity.sm.sms_object_filebased_directory";

    private AMSetupServlet() {
    }

    /**
     * The file-based configuration directory named by the setting, by default {@code config} in the home
     * directory.
     *
     * @return the directory.
     */
    public static String getConfigurationFileDirectory() {
        // Both the setting and the home directory are read on every call, so a changed setting
        // takes effect without a restart. The default is resolved only when the setting is absent.
        return SystemProperties.get(CONFIGURATION_DIRECTORY,
                AMHomeDirectoryService.getHomeDirectory().getPath().resolve("config").toString());
    }

    /**
     * Whether the server has been set up: its configuration directory exists.
     *
     * @return true once the directory exists.
     */
    public static boolean isConfigured() {
        // Only the directory's existence counts; what is inside it is not checked.
        return Files.isDirectory(Paths.get(getConfigurationFileDirectory()));
    }
}
