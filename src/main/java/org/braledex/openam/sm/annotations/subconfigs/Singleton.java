package org.braledex.openam.sm.annotations.subconfigs;

/**
 * The return type of a {@link org.braledex.openam.annotations.sm.SubConfig} method whose sub-config has one
 * instance.
 *
 * @param <T> The sub-config interface.
 */
public interface Singleton<T> {

    /**
     * Gets the sub-config instance.
     *
     * @return The instance.
     */
    T get();
}
