package com.sun.identity.sm;

/**
 * Told of changes to configuration entries.
 */
public interface SMSObjectListener {

    /**
     * Called when an entry changed.
     *
     * @param uid the entry.
     * @param type the kind of change, as {@link javax.naming.event.NamingEvent}'s {@code OBJECT_ADDED} (0),
     *             {@code OBJECT_REMOVED} (1) and {@code OBJECT_CHANGED} (3).
     */
    void objectChanged(SmsEntryUid uid, int type);
}
