package org.braledex.openam.sm.file;

import java.util.Map;
import java.util.Set;

/**
 * The metadata of a configuration file: where the entry stands in the configuration tree.
 */
public class ConfigMetadata {

    /**
     * Fields are public so JSON binding can fill them after the no-argument constructor; any of
     * them may be null, since nothing here checks them.
     */
    public String realm;
    public String entityType;
    public String entityId;
    public String uid;
    public String sunServiceID;
    public Set<String> objectClass;
    public Map<String, String> pathParams;
    public Set<String> ou;

    /**
     * Constructs empty metadata, for JSON binding.
     */
    public ConfigMetadata() {
    }

    /**
     * Constructs metadata.
     *
     * @param realm the realm path.
     * @param entityType the entity type.
     * @param entityId the entity id.
     * @param uid the entry's DN.
     * @param sunServiceID the sub-schema name.
     * @param objectClass the object classes.
     * @param pathParams the path parameters.
     * @param ou the ou values.
     */
    public ConfigMetadata(String realm, String entityType, String entityId, String uid, String sunServiceID,
            Set<String> objectClass, Map<String, String> pathParams, Set<String> ou) {
        this.realm = realm;
        this.entityType = entityType;
        this.entityId = entityId;
        this.uid = uid;
        this.sunServiceID = sunServiceID;
        // The sets and the map are kept as given, not copied, so later changes by the caller show
        // through this object.
        this.objectClass = objectClass;
        this.pathParams = pathParams;
        this.ou = ou;
    }
}
