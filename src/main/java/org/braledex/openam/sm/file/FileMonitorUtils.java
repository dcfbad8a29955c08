package org.braledex.openam.sm.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a config file's metadata uid for the file monitor.
 */
public class FileMonitorUtils {

    /**
     * Retrieves a dn from the Json in the specified config file.
     *
     * @param file The config file in which to locate the uid.
     *
     * @return A String representation of a Dn or null if one could not be found.
     */
    public static String getDnFromFile(File file) {
        // A missing file, unreadable content or absent "metadata"/"uid" all give null rather than
        // an exception.
        try (FileInputStream in = new FileInputStream(file)) {
            String json = IOUtils.toString(in);
            JSONObject object = new JSONObject(json);
            return object.getJSONObject("metadata").getString("uid");
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
