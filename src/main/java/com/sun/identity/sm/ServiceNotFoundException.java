package com.sun.identity.sm;

/**
 * Thrown when a service is not registered.
 */
public class ServiceNotFoundException extends SMSException {

    /**
     * Callers tell a missing service apart from other SMS failures by this type.
     */
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
