package org.braledex.openam.core.realms;

import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsObjectResolver;

/**
 * Looks realms up in the configuration store.
 */
public final class Realms {

    private Realms() {
    }

    /**
     * Returns the realm with the path, such as {@code /a/b}, when the configuration store holds it.
     *
     * @param realm the realm's path.
     * @return the realm.
     * @throws RealmLookupException when there is no such realm, or the store can't be read.
     */
    public static Realm of(String realm) throws RealmLookupException {
        // Normalized first, so "a/b/" and "/a/b" check the same DN; the exception still names the
        // raw argument.
        Realm found = new Realm(realm);
        try {
            if (SmsObjectResolver.getSmsObjectInstance()
                    .entryExists(AdminTokenAction.getInstance().run(), LdapSmsEntryUid.of(found.asDN()))) {
                return found;
            }
        } catch (SMSException e) {
            throw new RealmLookupException(realm, e);
        }
        // A null cause marks an absent realm, as against an unreadable store.
        throw new RealmLookupException(realm, null);
    }
}
