package org.braledex.openam.core.sms;

import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.ServiceSchema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Gives the default values that services' schemas hold.
 */
@Singleton
public class DefaultConfigService {

    /**
     * The default values of each attribute of a schema.
     *
     * @param schema the schema.
     * @return a new map of attribute names to new sets of their default values.
     */
    public Map<String, Set<String>> getDefaultsForService(ServiceSchema schema) {
        Map<String, Set<String>> defaults = new LinkedHashMap<>();
        for (AttributeSchema attribute : schema.getAttributeSchemas()) {
            defaults.put(attribute.getName(), attribute.getDefaultValues());
        }
        return defaults;
    }
}
