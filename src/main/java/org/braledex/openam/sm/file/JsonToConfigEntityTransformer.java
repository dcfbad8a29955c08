/*
 * Builds a ConfigEntity from a JSON document that holds a "metadata" object and a "data" object.
 * Each metadata field is read only when its key is present, then all the fields are packed into a
 * ConfigMetadata and paired with the data map.
 */
package org.braledex.openam.sm.file;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.util.promise.NeverThrowsException;

/**
 * Provides conversion from JSON to a {@link ConfigEntity}.
 */
public class JsonToConfigEntityTransformer {


    /**
     * Transforms the passed in JSON to a {@link ConfigEntity} object.
     *
     * @param jsonValue The JSON to transform.
     *
     * @return The transformed {@link ConfigEntity}.
     * @throws NeverThrowsException Should never throw.
     */
    public static ConfigEntity transform(JsonValue jsonValue) throws NeverThrowsException {
        JsonValue metadata = jsonValue.get("metadata");

        Set<String> keys = metadata.keys();

        // A scalar field becomes null when its key is missing, so a document without "realm"
        // yields a null realm rather than an empty string.
        String realm = keys.contains("realm") ? metadata.get(new JsonPointer("realm")).asString() : null;
        String entityType = keys.contains("entityType") ? metadata.get(new JsonPointer("entityType")).asString() : null;
        String entityId = keys.contains("entityId") ? metadata.get(new JsonPointer("entityId")).asString() : null;
        String uid = keys.contains("uid") ? metadata.get(new JsonPointer("uid")).asString() : null;
        String sunServiceID = keys.contains("sunServiceID") ? metadata.get(new JsonPointer("sunServiceID")).asString
                () : null;
        // Collection fields also need a non-null value; objectClass and ou fall back to null,
        // while pathParams falls back to an empty map. LinkedHashSet keeps the file's element
        // order, so ["top","sunService"] iterates in that order.
        Set<String> objectClass = keys.contains("objectClass") && metadata.get("objectClass").isNotNull() ?
                new LinkedHashSet<>(metadata.get(new JsonPointer("objectClass")).asCollection(String.class)) : null;
        Map<String, String> pathParams = keys.contains("pathParams") && metadata.get("pathParams").isNotNull() ?
                metadata.get(new JsonPointer("pathParams")).asMap(String.class) : Collections.EMPTY_MAP;
        Set<String> ou = keys.contains("ou") && metadata.get("ou").isNotNull() ?
                new LinkedHashSet<>(metadata.get(new JsonPointer("ou")).asCollection(String.class)) : null;

        ConfigMetadata configMetadata = new ConfigMetadata(realm, entityType, entityId, uid, sunServiceID, objectClass
                , pathParams, ou);

        Map<String, Object> data = jsonValue.get("data").asMap();
        // A null result for "data" is replaced by an empty mutable map, so the entity built here
        // always carries a non-null data map.
        if (data == null) {
            data = new HashMap<>();
        }

        return new ConfigEntity(configMetadata, data);

    }

}
