/*
 * Binds the data store lookup to the SMS-backed lookup for Guice injection.
 */
package org.braledex.openam.sm;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.services.datastore.SmsDataStoreLookup;

/**
 * The configuration store's bindings.
 */
public class SmsGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singleton scope gives every injection point the same lookup instance.
        bind(DataStoreLookup.class).to(SmsDataStoreLookup.class).in(Singleton.class);
    }
}
