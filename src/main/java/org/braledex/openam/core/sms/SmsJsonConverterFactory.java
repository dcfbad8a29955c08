package org.braledex.openam.core.sms;

import com.sun.identity.sm.ServiceSchema;

import javax.inject.Singleton;

/**
 * Makes {@link SmsJsonConverter}s.
 */
@Singleton
public class SmsJsonConverterFactory {

    /**
     * A converter for the attributes of a schema.
     *
     * @param schema the schema.
     * @param ignoreUnknownAttributes whether attributes and JSON members outside the schema are left out; otherwise
     *                                they are refused.
     * @return the converter.
     */
    public SmsJsonConverter create(ServiceSchema schema, boolean ignoreUnknownAttributes) {
        // A new converter on every call; the flag governs both toJson and fromJson.
        return new SmsJsonConverter(schema, ignoreUnknownAttributes);
    }
}
