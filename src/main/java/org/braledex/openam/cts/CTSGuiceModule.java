/*
 * Wires the core token store for Guice by binding its interfaces to their implementations:
 * settings, the store, its LDAP storage adapter, the task executor and the task monitor. It also
 * opens the set of token deletion strategies and shares one meter registry.
 */
package org.braledex.openam.cts;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.CoreTokenConfig;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.am.cts.reaper.TokenDeletionStrategy;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openam.cts.impl.CTSPersistentStoreImpl;
import org.braledex.openam.cts.impl.LdapTokenStorageAdapter;
import org.braledex.openam.sm.datalayer.api.NoOpTaskMonitor;
import org.braledex.openam.sm.datalayer.api.TaskExecutor;
import org.braledex.openam.sm.datalayer.api.TaskMonitor;
import org.braledex.openam.sm.datalayer.impl.SingleQueueTaskExecutor;

/**
 * Binds the core token store, its settings and data layer, and the token reaper's deletion strategies (none by
 * default: a module adds one with {@code Multibinder.newSetBinder(binder(), TokenDeletionStrategy.class)}).
 */
public class CTSGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declaring the set binder with no elements still makes an injected
        // Set<TokenDeletionStrategy> resolve, to an empty set, when no other module contributes a
        // strategy.
        Multibinder.newSetBinder(binder(), TokenDeletionStrategy.class);
        // An untargeted binding in singleton scope gives every dependent the same MeterRegistry
        // instance per injector.
        bind(MeterRegistry.class).in(Scopes.SINGLETON);
        bind(CoreTokenConfig.class).to(CoreTokenConfigImpl.class);
        bind(CTSPersistentStore.class).to(CTSPersistentStoreImpl.class);
        bind(TokenStorageAdapter.class).to(LdapTokenStorageAdapter.class);
        bind(TaskExecutor.class).to(SingleQueueTaskExecutor.class);
        // Only the monitor and the meter registry are scoped here; each other binding takes its
        // scope from annotations on its implementation class.
        bind(TaskMonitor.class).to(NoOpTaskMonitor.class).in(Scopes.SINGLETON);
    }
}
