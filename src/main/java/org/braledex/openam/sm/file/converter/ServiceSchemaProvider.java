/*
 * Finds the ServiceSchema for an SMS DN. It picks a schema type from the DN, loads that schema of
 * the DN's service with the caller's token, then lets SchemaResolver narrow it along the DN's
 * path. Any SMS or SSO failure is rethrown as SmsFileSystemException.
 */
package org.braledex.openam.sm.file.converter;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.SmsFileSystemException;
import org.braledex.util.Reject;

public class ServiceSchemaProvider {

    private SchemaResolver schemaResolver;

    public ServiceSchemaProvider(SchemaResolver schemaResolver) {
        this.schemaResolver = schemaResolver;
    }

    ServiceSchema resolveServiceSchema(SSOToken token, SmsDn smsDn, String sunServiceId)
            throws SmsFileSystemException {
        Reject.ifNull(smsDn);
        ServiceSchema serviceSchema = null;

        //Add support for schemaless config for global config service.
        if (smsDn.getSchemaType().isPresent()) {
            try {
                // Defaults to GLOBAL or ORGANIZATION, and a named schema type overrides it:
                // "DynamicConfig" gives DYNAMIC even for global config. Any other name keeps the
                // default.
                SchemaType type = smsDn.isGlobalConfig() ? SchemaType.GLOBAL : SchemaType.ORGANIZATION;
                if (smsDn.getSchemaType().get().equals("DynamicConfig")) {
                    type = SchemaType.DYNAMIC;
                }
                if (smsDn.getSchemaType().get().equals("UserConfig")) {
                    type = SchemaType.USER;
                }
                if (smsDn.getSchemaType().get().equals("PolicyConfig")) {
                    type = SchemaType.POLICY;
                }
                if (smsDn.getSchemaType().get().equals("GroupConfig")) {
                    type = SchemaType.GROUP;
                }
                // A DN without a service name fails here and is reported through the wrapping
                // exception below.
                String service = smsDn.getServiceName()
                        .orElseThrow(() -> new SMSException("Missing service to find schema " + smsDn));
                serviceSchema = new ServiceSchemaManager(service, token).getSchema(type);

                serviceSchema = schemaResolver.resolveServiceSchema(serviceSchema, smsDn, sunServiceId);
            } catch (SMSException | SSOException e) {
                throw new SmsFileSystemException(
                        String.format("Failed to find schema for %s service id: %s", smsDn, sunServiceId), e);
            }
        }
        // Null when the DN carries no schema type, so schemaless config gets no schema.
        return serviceSchema;
    }
}
