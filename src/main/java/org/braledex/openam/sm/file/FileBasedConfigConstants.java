package org.braledex.openam.sm.file;

/**
 * Config constants used by the file based config classes and other services relying on it.
 */
public class FileBasedConfigConstants {

    /**
     * Property to determine whether the file system watcher is enabled.
     */
    public static final String FILESYSTEM_WATCHER_ENABLED = "com.sun.identity.sm.sms_object_filesystem_watcher_enabled";


}
