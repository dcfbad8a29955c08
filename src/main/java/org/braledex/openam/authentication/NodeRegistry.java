package org.braledex.openam.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.auth.node.api.Node;

/**
 * The node types that authentication trees can use, by name.
 */
@Singleton
public class NodeRegistry {

    /**
     * A concurrent map, so nodes can be registered and looked up from different threads; it
     * refuses null names with NullPointerException.
     */
    private final Map<String, Class<?>> nodeTypes = new ConcurrentHashMap<>();

    /**
     * Registers a node type under the name of its config service, replacing any earlier one of that name.
     *
     * @param nodeClass the node class.
     * @param config the node's config service description.
     * @param metadata the node's metadata.
     */
    public void registerNode(Class<?> nodeClass, Config config, Node.Metadata metadata) {
        // The name is used exactly as given: an empty name is not turned into the interface name,
        // so it registers under "".
        nodeTypes.put(config.name(), nodeClass);
    }

    /**
     * Removes a node type.
     *
     * @param name the name it was registered under.
     */
    public void unregisterNode(String name) {
        // Removing a name that isn't registered does nothing.
        nodeTypes.remove(name);
    }

    /**
     * Returns the node type registered under a name.
     *
     * @param name the name.
     * @return the node class, or null.
     */
    public Class<?> getNodeType(String name) {
        return nodeTypes.get(name);
    }
}
