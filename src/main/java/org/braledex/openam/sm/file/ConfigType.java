package org.braledex.openam.sm.file;

/**
 * The type of a config entity, kept as its {@code _type} data.
 */
public class ConfigType {

    /**
     * No constructor, so binding sets the fields directly; collection is false until set.
     */
    public String id;
    public String name;
    public boolean collection;
}
