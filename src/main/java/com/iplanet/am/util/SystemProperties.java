package com.iplanet.am.util;

/**
 * The one place the server's settings are read, backed by the JVM's system properties.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * Returns the setting, or the default when it is not set.
     *
     * @param key the setting's name.
     * @param defaultValue the value when it is not set.
     * @return the value.
     */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Returns the setting as a boolean, false when it is not set.
     *
     * @param key the setting's name.
     * @return the value.
     */
    public static boolean getAsBoolean(String key) {
        return getAsBoolean(key, false);
    }

    /**
     * Returns the setting as a boolean, or the default when it is not set.
     *
     * @param key the setting's name.
     * @param defaultValue the value when it is not set.
     * @return the value.
     */
    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Returns the setting as an int, or the default when it is not set or not a number.
     *
     * @param key the setting's name.
     * @param defaultValue the value when it is not set.
     * @return the value.
     */
    public static int getAsInt(String key, int defaultValue) {
        String value = System.getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
