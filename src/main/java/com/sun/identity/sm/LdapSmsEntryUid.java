package com.sun.identity.sm;

import java.util.Objects;

import org.braledex.openam.services.datastore.DataStoreId;

/**
 * The uid of an entry of a data store: its DN and the data store holding it.
 */
public final class LdapSmsEntryUid implements SmsEntryUid {

    private final String uid;
    private final DataStoreId dataStoreId;

    private LdapSmsEntryUid(String uid, DataStoreId dataStoreId) {
        this.uid = uid;
        this.dataStoreId = dataStoreId;
    }

    /**
     * The uid of an entry of the default data store.
     *
     * @param uid the DN.
     * @return the uid.
     */
    public static LdapSmsEntryUid of(String uid) {
        // Entries named without a store belong to DataStoreId.DEFAULT.
        return of(uid, DataStoreId.DEFAULT);
    }

    public static LdapSmsEntryUid of(String uid, DataStoreId dataStoreId) {
        return new LdapSmsEntryUid(uid, dataStoreId);
    }

    @Override
    public String getUid() {
        return uid;
    }

    public DataStoreId getDataStoreId() {
        return dataStoreId;
    }

    @Override
    public boolean equals(Object o) {
        // uid and dataStoreId must be non-null, because equals and hashCode dereference them. The
        // DN is compared case-sensitively, so DNs differing only in case are different uids.
        return o instanceof LdapSmsEntryUid && uid.equals(((LdapSmsEntryUid) o).uid)
                && dataStoreId.equals(((LdapSmsEntryUid) o).dataStoreId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, dataStoreId);
    }

    @Override
    public String toString() {
        return uid + " (" + dataStoreId + ")";
    }
}
