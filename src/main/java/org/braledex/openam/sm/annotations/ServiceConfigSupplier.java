package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;

import java.util.Map;
import java.util.Set;

/**
 * Gives the service configuration that an annotated service instance reads, looked up anew on each call.
 */
@FunctionalInterface
public interface ServiceConfigSupplier {

    /**
     * Looks up the service configuration.
     *
     * @return The configuration, or {@code null} when there is none.
     * @throws SMSException If the configuration cannot be read.
     * @throws SSOException If the token is not valid.
     */
    ServiceConfig getServiceConfig() throws SMSException, SSOException;

    /**
     * The attributes of the configuration.
     *
     * @return The attribute values by attribute name.
     * @throws SMSException If the configuration cannot be read.
     * @throws SSOException If the token is not valid.
     */
    default Map<String, Set<String>> get() throws SMSException, SSOException {
        // getServiceConfig() may return null, so callers check exists() first.
        return getServiceConfig().getAttributes();
    }

    /**
     * Whether the configuration exists.
     *
     * @return {@code true} if it does.
     * @throws SMSException If the configuration cannot be read.
     * @throws SSOException If the token is not valid.
     */
    default boolean exists() throws SMSException, SSOException {
        // Each default method looks the configuration up again, so exists() and a following get()
        // can see different states.
        ServiceConfig config = getServiceConfig();
        return config != null && config.exists();
    }

    /**
     * The name of the configuration, which is the id of a collection instance.
     *
     * @return The name.
     * @throws SMSException If the configuration cannot be read.
     * @throws SSOException If the token is not valid.
     */
    default String getName() throws SMSException, SSOException {
        // Like get(), this needs an existing configuration; callers check exists() first.
        return getServiceConfig().getName();
    }
}
