package org.braledex.openam.homedirectory;

import com.iplanet.am.util.SystemProperties;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gives the server's home directory, where its configuration and debug files are kept.
 */
public final class AMHomeDirectoryService {

    /** The setting naming the home directory. */
    public static final String HOME_DIRECTORY = "com.iplanet.am.home";

    private AMHomeDirectoryService() {
    }

    /**
     * The home directory named by the setting, by default {@code security} in the user's home.
     *
     * @return the home directory.
     */
    public static HomeDirectory getHomeDirectory() {
        // The default applies only when the setting is absent. For example, a user.home of
        // /home/am gives /home/am/security. A new object is built on each call, so it reflects the
        // current setting.
        return new HomeDirectory(Paths.get(SystemProperties.get(HOME_DIRECTORY,
                Paths.get(System.getProperty("user.home"), "security").toString())));
    }

    /**
     * The server's home directory.
     */
    public static final class HomeDirectory {

        private final Path path;

        private HomeDirectory(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        /**
         * The file the configuration store's JSON debug log is written to.
         *
         * @return {@code debug/sms-debug.json} in the home directory.
         */
        public String getSmsDebugFile() {
            // The path is only built; no directory or file is created here.
            return path.resolve("debug").resolve("sms-debug.json").toString();
        }
    }
}
