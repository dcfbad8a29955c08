package com.sun.identity.sm;

import de.danielbechler.diff.ObjectDifferBuilder;
import de.danielbechler.diff.node.DiffNode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what differs between what the LDAP store and the file store gave for the same operation, one line per
 * differing value, naming the entry relative to the root suffix; the state (ADDED, REMOVED, CHANGED) tells what LDAP
 * has against the files.
 */
public class SmsChangesLogger {

    private static final Logger logger = LoggerFactory.getLogger(SmsChangesLogger.class);

    private final String rootSuffix;

    public SmsChangesLogger(String rootSuffix) {
        this.rootSuffix = rootSuffix;
    }

    /**
     * Compares the two results and logs each difference.
     *
     * @param operation the operation that gave them.
     * @param uid the entry it was made on.
     * @param ldap the LDAP store's result.
     * @param file the file store's result.
     */
    public void logChanges(String operation, SmsEntryUid uid, Object ldap, Object file) {
        // Only the compared sets are copies. canonicalGet below reads the values from the original
        // results.
        DiffNode diff = ObjectDifferBuilder.buildDefault().compare(copyOfSet(ldap), copyOfSet(file));
        if (!diff.hasChanges()) {
            return;
        }
        // Pattern.quote keeps DN characters from acting as regex, and the match is anchored at the
        // end. Example: "ou=1.0,ou=myService,o=root" with suffix "o=root" gives
        // "ou=1.0,ou=myService".
        String entry = uid.getUid().replaceFirst(",?" + Pattern.quote(rootSuffix) + "$", "");
        diff.visit((node, visit) -> {
            // Only leaves are logged, so each differing value gives one line and its containing
            // nodes give none.
            if (!node.hasChildren() && node.hasChanges()) {
                logger.info("{} {}: {} {}, ldap {}, file {}", operation, entry, node.getPath(), node.getState(),
                        node.canonicalGet(ldap), node.canonicalGet(file));
            }
        });
    }

    /**
     * The differ makes instances of a set's class, which it can't for the JDK's private ones such as
     * {@code Collections.emptySet()}, so sets are compared as copies.
     */
    private static Object copyOfSet(Object result) {
        return result instanceof Set ? new LinkedHashSet<>((Set<?>) result) : result;
    }
}
