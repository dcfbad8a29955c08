package org.braledex.openam.auditors;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SmsEntryUid;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.ModificationItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the audit trail of one configuration change to the {@code org.braledex.openam.auditors.SMSAuditor} log:
 * who changed which entry, its state before, and the change.
 */
public final class SMSAuditor {

    /**
     * The trail is logged at INFO, so a level above INFO for this logger drops it.
     */
    private static final Logger AUDIT = LoggerFactory.getLogger(SMSAuditor.class);

    private final String principal;
    private final String dn;
    /**
     * The map is kept as given, so changes made to it after construction show in later audit
     * lines.
     */
    private final Map<String, Set<String>> before;

    private SMSAuditor(String principal, String dn, Map<String, Set<String>> before) {
        this.principal = principal;
        this.dn = dn;
        this.before = before;
    }

    /**
     * An auditor of a change.
     *
     * @param token the token of who makes the change.
     * @param uid the entry.
     * @param before the entry's attributes before the change, null for a new entry.
     * @return the auditor.
     * @throws SSOException when the token is invalid.
     */
    public static SMSAuditor newAuditor(SSOToken token, SmsEntryUid uid, Map<String, Set<String>> before)
            throws SSOException {
        // The principal is read once here, so an invalid token fails on creation rather than when
        // auditing.
        return new SMSAuditor(token.getPrincipal().getName(), uid.getUid(), before);
    }

    public void auditCreate(Map attributes) {
        AUDIT.info("CREATE {} by {}: {}", dn, principal, attributes);
    }

    public void auditModify(ModificationItem[] modifications) {
        AUDIT.info("MODIFY {} by {}: before {}, changes {}", dn, principal, before, Arrays.toString(modifications));
    }

    public void auditDelete() {
        // For a new entry before is null and is logged as "null".
        AUDIT.info("DELETE {} by {}: before {}", dn, principal, before);
    }
}
