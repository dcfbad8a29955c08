package com.iplanet.services.naming;

import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSNotificationManager;
import com.sun.identity.sm.SmsObjectResolver;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.Listener;

/**
 * The listeners of each service's configuration, told of its changes by {@link SMSNotificationManager}.
 */
@Singleton
public class ServiceListeners {

    private final ConcurrentMap<String, ServiceListener> services = new ConcurrentHashMap<>();

    /**
     * Constructs the listeners, and has the configuration store tell {@link SMSNotificationManager}, which hands
     * each change on to them, of its changes.
     *
     * @throws SMSException when the configuration store cannot be built.
     */
    @Inject
    public ServiceListeners() throws SMSException {
        // This registration is done once per construction. The class is a singleton, so it is done
        // once per injector.
        SmsObjectResolver.getSmsObjectInstance().registerCallbackHandler(SMSNotificationManager.getInstance());
    }

    /**
     * The listener of a service: notifying it tells every listener added to it.
     *
     * @param serviceName the service, its name compared without regard to case.
     * @return the service's listener, the same one on every call.
     */
    public ServiceListener forService(String serviceName) {
        // Names are lowercased with Locale.ROOT, so "Foo" and "FOO" share one listener whatever
        // the default locale. computeIfAbsent gives concurrent callers the same listener.
        return services.computeIfAbsent(serviceName.toLowerCase(Locale.ROOT), name -> new ServiceListener());
    }

    /**
     * The listener of one service, passing each change on to the callbacks added to it.
     */
    public static final class ServiceListener implements Listener {

        /**
         * It is a set, so a callback added twice runs once per change. Callbacks added during a
         * notification are not run in that pass.
         */
        private final Set<Runnable> callbacks = new CopyOnWriteArraySet<>();

        @Override
        public void onConfigurationChange(Runnable callback) {
            callbacks.add(callback);
        }

        /**
         * Runs every callback, telling it the service's configuration changed.
         */
        public void notifyChanges() {
            // Callbacks run on the notifying thread. One that throws stops the rest from running.
            callbacks.forEach(Runnable::run);
        }
    }
}
