package org.braledex.openam.sm;

import com.google.inject.AbstractModule;

/**
 * The binding of the annotated service registry.
 */
public class ServiceRegistryGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Code that injects AnnotatedServiceRegistry receives SmsAnnotatedServiceRegistry.
        bind(AnnotatedServiceRegistry.class).to(SmsAnnotatedServiceRegistry.class);
    }
}
