package com.iplanet.am.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The one place the server's settings are read, backed by the JVM's system properties. Settings put through
 * {@link #put} are told to the registered observers.
 */
public final class SystemProperties {

    /**
     * Copy-on-write, so observers can be added while put is iterating. Each put runs over a
     * snapshot of the list.
     */
    private static final List<Consumer<String>> OBSERVERS = new CopyOnWriteArrayList<>();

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
        // This reads the JVM property on every call with no caching, so later changes are seen at
        // once.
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
        // Values are trimmed first. Any value other than "true", in any case, gives false: " TRUE
        // " gives true and "yes" gives false.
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
            // " 42 " gives 42. A non-numeric value such as "abc" falls back to the default rather
            // than throwing.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sets the setting, or clears it when the value is null, and tells each observer its name when its value
     * changed.
     *
     * @param key the setting's name.
     * @param value the new value, or null.
     */
    public static void put(String key, String value) {
        // setProperty and clearProperty return the previous value. Observers are told only when it
        // differs, so putting the same value, or null when the setting is unset, tells no one.
        String old = value == null ? System.clearProperty(key) : System.setProperty(key, value);
        if (!Objects.equals(old, value)) {
            // Observers run on the caller's thread in turn. An exception from one skips the rest
            // and reaches the caller of put.
            OBSERVERS.forEach(observer -> observer.accept(key));
        }
    }

    /**
     * Registers an observer that is given the name of each setting whose value {@link #put} changes.
     *
     * @param observer the observer.
     */
    public static void addObserver(Consumer<String> observer) {
        // An observer added twice is told twice of each change.
        OBSERVERS.add(observer);
    }
}
