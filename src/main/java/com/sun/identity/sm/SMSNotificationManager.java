/*
 * One shared listener maps each changed entry's DN to its service and tells that service's
 * listeners, whatever the kind of change.
 */
package com.sun.identity.sm;

import com.iplanet.services.naming.ServiceListeners;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.sm.SmsDn;

/**
 * Hands each change of a configuration entry to the listeners of the entry's service.
 */
public final class SMSNotificationManager implements SMSObjectListener {

    private static final SMSNotificationManager INSTANCE = new SMSNotificationManager();

    private SMSNotificationManager() {
    }

    public static SMSNotificationManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void objectChanged(SmsEntryUid uid, int type) {
        // A DN naming no service notifies nobody; listeners are looked up through the injector on
        // every change.
        SmsDn.create(uid.getUid()).getServiceName().ifPresent(service ->
                InjectorHolder.getInstance(ServiceListeners.class).forService(service).notifyChanges());
    }
}
