/*
 * Walks from a top-level ServiceSchema down to the schema for a given DN, one schema-path element
 * at a time. At each step the resolvers are tried in a fixed order and the first non-null
 * sub-schema wins. If none matches, the current schema is kept and the walk goes on. A non-null
 * sunServiceId then picks one last sub-schema by that id.
 */
package org.braledex.openam.sm.file.converter;

import com.google.common.collect.Lists;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigFileSystemHandler;

/**
 * Provides facility to resolve the {@link ServiceSchema} of a configuration.
 */
public class SchemaResolver {

    /**
     * Order is significant: single-inheritance lookup, then the name recorded on disk, then a
     * plain name lookup.
     */
    private final List<Resolver> resolvers;

    public SchemaResolver(ConfigFileSystemHandler configFileSystemHandler) {
        resolvers = Lists.newArrayList(
                new SingletonResolver(),
                new MultipleResolver(configFileSystemHandler),
                new AdHocResolver());
    }



    ServiceSchema resolveServiceSchema(ServiceSchema serviceSchema, SmsDn smsDn, String sunServiceId)
            throws SMSException {
        ServiceSchema schema = serviceSchema;
        List<SmsDn> schemaPath = smsDn.getSchemaPath();
        if (!schemaPath.isEmpty()) {
            for (SmsDn pathDn : schemaPath) {
                // An unresolved step leaves schema unchanged, so later path elements are looked up
                // under the last matched schema.
                Optional<ServiceSchema> maybeSchema = resolve(schema, pathDn);
                if (maybeSchema.isPresent()) {
                    schema = maybeSchema.get();
                }
            }
        }
        if (sunServiceId != null) {
            schema = schema.getSubSchema(sunServiceId);
        }
        return schema;
    }

    /**
     * Stops at the first resolver that returns non-null; an SMSException from any resolver ends
     * the whole resolution.
     */
    private Optional<ServiceSchema> resolve(ServiceSchema schema, SmsDn pathDn) throws SMSException {
        for (Resolver resolver : resolvers) {
            ServiceSchema potentialSingleSchema = resolver.resolve(schema, pathDn);
            if (potentialSingleSchema != null) {
                return Optional.of(potentialSingleSchema);
            }
        }
        return Optional.empty();
    }

    private interface Resolver {
        ServiceSchema resolve(ServiceSchema schema, SmsDn dn) throws SMSException;
    }

    /**
     * Matches only when the sub-schema named after the DN's sub-entity has "single" inheritance.
     */
    private static class SingletonResolver implements Resolver {
        @Override
        public ServiceSchema resolve(ServiceSchema schema, SmsDn dn) throws SMSException {
            String name = dn.getSubEntityName();
            ServiceSchema potentialSingleSchema = schema.getSubSchema(name);
            if (potentialSingleSchema != null && "single".equals(potentialSingleSchema.getInheritance())) {
                return potentialSingleSchema;
            }
            return null;
        }
    }

    /**
     * Uses the sub-schema name stored in the config file for the DN, for entries whose name does
     * not match a schema. A failed read becomes an SMSException with "sms-NO_SUCH_OBJECT", so
     * AdHocResolver is never tried.
     */
    private static class MultipleResolver implements Resolver {
        private ConfigFileSystemHandler configFileSystemHandler;

        private MultipleResolver(ConfigFileSystemHandler configFileSystemHandler) {
            this.configFileSystemHandler = configFileSystemHandler;
        }

        @Override
        public ServiceSchema resolve(ServiceSchema schema, SmsDn dn) throws SMSException {

            String schemaType;
            try {
                schemaType = configFileSystemHandler.readSubSchemaName(dn.toConfigFileId());
            } catch (IOException e) {
                throw new SMSException(e, "sms-NO_SUCH_OBJECT");
            }
            if (schemaType != null) {
                return schema.getSubSchema(schemaType);
            }
            return null;
        }
    }

    /**
     * Last fallback: a direct lookup by sub-entity name whatever its inheritance; null here makes
     * the step unresolved.
     */
    private static class AdHocResolver implements Resolver {
        @Override
        public ServiceSchema resolve(ServiceSchema schema, SmsDn dn) throws SMSException {
            String name = dn.getSubEntityName();
            return schema.getSubSchema(name);
        }
    }

}
