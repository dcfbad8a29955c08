package org.braledex.openam.sm.annotations.subconfigs;

/**
 * The return type of a {@link org.braledex.openam.annotations.sm.SubConfig} method whose sub-config is a
 * collection of instances, each named by an id.
 *
 * @param <T> The sub-config interface.
 */
public interface Multiple<T> {

    /**
     * Gets the sub-config instance with the given id.
     *
     * @param id The id of the instance.
     * @return The instance.
     */
    T get(String id);
}
