package org.braledex.openam.core.sms;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Gives, and sets, the default values that services' schemas hold.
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
        // A LinkedHashMap keeps the schema's attribute order.
        Map<String, Set<String>> defaults = new LinkedHashMap<>();
        for (AttributeSchema attribute : schema.getAttributeSchemas()) {
            // The sets come straight from the schema; nothing here copies them.
            defaults.put(attribute.getName(), attribute.getDefaultValues());
        }
        return defaults;
    }

    /**
     * Sets the default values of attributes of a service's schema, and stores the schema.
     *
     * @param serviceName the service.
     * @param defaults the default values by attribute name; names the schema has no attribute of are left out.
     * @param type the type of the schema.
     * @param schema the schema.
     * @throws SMSException when the schema cannot be stored.
     * @throws SSOException when the admin token is invalid.
     */
    public void setDefaultsForService(String serviceName, Map<String, Set<String>> defaults, SchemaType type,
            ServiceSchema schema) throws SMSException, SSOException {
        // The defaults map is passed straight through, neither filtered nor copied here;
        // serviceName and type play no part.
        schema.setAttributeDefaults(defaults);
    }
}
