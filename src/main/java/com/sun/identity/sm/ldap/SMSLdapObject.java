/*
 * Maps the configuration-store operations onto a pooled LDAP connection. Each read, write and
 * search goes through call, which takes the lazily opened pool and turns any directory failure
 * into an SMSException. Writes go to the server first, and the registered listener is told through
 * changed, with the matching NamingEvent type, only after the server accepts them. Search results
 * pass through names, which maps each entry to a DN or a leading RDN value, then sorts, cuts and
 * drops repeats. After shutdown closes the pool, the next call opens a new one.
 */
package com.sun.identity.sm.ldap;

import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.services.ldap.LDAPServiceException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.CloseableIterators;
import com.sun.identity.sm.RootSuffixProvider;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SMSObjectListener;
import com.sun.identity.sm.SmsEntryUid;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.event.NamingEvent;

import org.braledex.openam.sm.SmsDn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration store in the directory server that the settings name ({@link LDAPConnections}), one entry per
 * DN of the configuration tree. It connects on first use and tells its listener of its own writes. Names and DNs
 * found are sorted without regard to case when asked, and cut to the number asked for.
 */
public class SMSLdapObject implements SMSObject {

    private static final Logger logger = LoggerFactory.getLogger(SMSLdapObject.class);

    /**
     * Holds at most one listener. The atomic reference lets registration and notification happen
     * on different threads without the class lock.
     */
    private final AtomicReference<SMSObjectListener> listener = new AtomicReference<>();
    /**
     * Null until first use, and null again after shutdown. It is read and written only inside the
     * synchronized pool and shutdown methods.
     */
    private LDAPConnectionPool pool;

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException {
        // getEntry gives null rather than an error when the DN has no entry, so read gives null
        // for a missing entry and a full attribute map otherwise.
        Entry entry = call(uid, connections -> connections.getEntry(uid.getUid()));
        return entry == null ? null : attributes(entry, Collections.emptySet());
    }

    /**
     * Adds the entry, with the values of its RDN when the attributes lack them.
     */
    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException {
        Entry entry = new Entry(uid.getUid());
        ((Map<?, ?>) attributes).forEach((name, values) -> entry.addAttribute(String.valueOf(name),
                ((Collection<?>) values).stream().map(String::valueOf).toArray(String[]::new)));
        // The RDN is parsed inside call so that a malformed DN's LDAPException comes back as an
        // SMSException, like any failed add.
        call(uid, connections -> {
            RDN rdn = entry.getParsedDN().getRDN();
            // For ou=services,dc=example the loop adds ou with the value services, so the entry
            // carries its naming attribute even when the caller's map leaves it out.
            for (int i = 0; i < rdn.getAttributeNames().length; i++) {
                entry.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
            }
            return connections.add(entry);
        });
        // Reached only if the add succeeded; a failed add throws before the listener hears of it.
        changed(uid, NamingEvent.OBJECT_ADDED);
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException {
        // All items are converted before anything is sent, so an unknown operation code aborts the
        // whole modify with nothing changed on the server.
        List<Modification> modifications = new ArrayList<>();
        for (ModificationItem item : mods) {
            modifications.add(new Modification(modificationType(uid, item), item.getAttribute().getID(),
                    values(uid, item)));
        }
        // Every modification goes to the server in one modify request for the entry.
        call(uid, connections -> connections.modify(uid.getUid(), modifications));
        changed(uid, NamingEvent.OBJECT_CHANGED);
    }

    private static ModificationType modificationType(SmsEntryUid uid, ModificationItem item) throws SMSException {
        switch (item.getModificationOp()) {
        case DirContext.ADD_ATTRIBUTE:
            return ModificationType.ADD;
        case DirContext.REPLACE_ATTRIBUTE:
            return ModificationType.REPLACE;
        case DirContext.REMOVE_ATTRIBUTE:
            return ModificationType.DELETE;
        default:
            throw new SMSException("Unknown modification operation " + item.getModificationOp() + " of " + uid,
                    "sms-entry-cannot-modify");
        }
    }

    /**
     * Each value is turned into its string form. A remove item with no values gives an empty
     * array, which in LDAP deletes the whole attribute.
     */
    private static String[] values(SmsEntryUid uid, ModificationItem item) throws SMSException {
        try {
            return Collections.list(item.getAttribute().getAll()).stream().map(String::valueOf)
                    .toArray(String[]::new);
        } catch (NamingException e) {
            throw new SMSException("Cannot read the modification of " + uid, e, "sms-entry-cannot-modify");
        }
    }

    /**
     * Deletes the entry and everything below it, deepest first; a missing entry is nothing to delete.
     */
    @Override
    public void delete(SSOToken token, SmsEntryUid uid) throws SMSException {
        // The attribute list 1.1 asks the server for no attributes, since only DNs are needed; a
        // time limit of 0 means none.
        List<SearchResultEntry> entries = find(uid, uid.getUid(), SearchScope.SUB, Filter.createPresenceFilter(
                "objectClass"), 0, "1.1");
        // Sorting by RDN count, largest first, deletes children before their parents, because the
        // server refuses to delete an entry that still has children. For dc=x, ou=a,dc=x and
        // ou=b,ou=a,dc=x, ou=b goes first and dc=x last.
        entries.sort(Comparator.comparingInt((SearchResultEntry entry) -> depth(entry)).reversed());
        // Each entry is a separate request, so a failure partway stops the loop with the deeper
        // entries already gone.
        for (SearchResultEntry entry : entries) {
            call(uid, connections -> connections.delete(entry.getDN()));
        }
        // Sent even when the search found nothing to delete.
        changed(uid, NamingEvent.OBJECT_REMOVED);
    }

    /**
     * Wraps the parse error in an unchecked exception because the comparator in delete cannot
     * throw a checked one.
     */
    private static int depth(Entry entry) {
        try {
            return entry.getParsedDN().getRDNs().length;
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches below the realm (for the root realm, below its services container) for {@code o=<filter>} entries:
     * the immediate sub-realms, or all of them when recursive.
     */
    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) throws SMSException {
        SmsDn realm = SmsDn.create(uid.getUid());
        // The root realm's DN has no realm parts, so its sub-realms are looked for under
        // ou=services beneath it. Any other realm is searched from its own DN.
        String base = realm.isRealmDn() && realm.getRealmParts().isEmpty() ? "ou=services," + uid.getUid()
                : uid.getUid();
        return names(find(uid, base, recursive ? SearchScope.SUB : SearchScope.ONE, pattern("o", filter), 0),
                Entry::getDN, numOfEntries, sortResults, ascendingOrder);
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, String serviceName, String attrName, Set values)
            throws SMSException {
        // For service Foo, attribute a and values {1, 2}, the filter is an OR of
        // sunxmlKeyValue=foo-a=1 and sunxmlKeyValue=foo-a=2, searched over the whole subtree.
        Filter filter = parse(uid, SMSLdapUtils.getOrganisationAttributeFilter(serviceName, attrName, values));
        return names(find(uid, uid.getUid(), SearchScope.SUB, filter, 0), Entry::getDN, numOfEntries, sortResults,
                ascendingOrder);
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) throws SMSException {
        // Only direct children named by ou are listed, and each is given as its RDN value, not its
        // DN.
        return names(find(uid, uid.getUid(), SearchScope.ONE, pattern("ou", filter), 0), SMSLdapObject::rdnValue,
                numOfEntries, sortResults, ascendingOrder);
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder) throws SMSException {
        // Narrows the one-level ou search to entries whose sunserviceID equals sidFilter.
        Filter search = Filter.createANDFilter(pattern("ou", filter),
                Filter.createEqualityFilter("sunserviceID", sidFilter));
        return names(find(uid, uid.getUid(), SearchScope.ONE, search, 0), SMSLdapObject::rdnValue, numOfEntries,
                sortResults, ascendingOrder);
    }

    /**
     * Gives the value of each match's leading RDN, as the file-based store does.
     */
    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException {
        // Because names collects into a set, two matches with equal leading RDN values, such as
        // ou=x,ou=a and ou=x,ou=b, give one name.
        return names(find(uid, uid.getUid(), SearchScope.SUB, parse(uid, filter), timeLimit),
                SMSLdapObject::rdnValue, numOfEntries, sortResults, ascendingOrder);
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes) throws SMSException {
        // Keyed by DN so that, once names has sorted and cut the DNs, each DN can be joined back
        // to its entry's attributes.
        Map<String, SearchResultEntry> byDn = new LinkedHashMap<>();
        find(uid, uid.getUid(), SearchScope.SUB, parse(uid, filter), timeLimit).forEach(e -> byDn.put(e.getDN(), e));
        List<SMSDataEntry> entries = names(byDn.values(), Entry::getDN, numOfEntries, sortResults, ascendingOrder)
                .stream().map(dn -> new SMSDataEntry(dn, attributes(byDn.get(dn), excludes)))
                .collect(Collectors.toList());
        return CloseableIterators.wrap(entries.iterator());
    }

    /**
     * Gives false, too, when the directory server cannot be reached.
     */
    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        try {
            // pool() throws LDAPServiceException when it cannot connect, which the catch below
            // handles along with lookup failures.
            return pool().getEntry(uid.getUid(), "1.1") != null;
        } catch (LDAPException | LDAPServiceException e) {
            logger.debug("Cannot tell whether {} exists", uid.getUid(), e);
            return false;
        }
    }

    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) {
        // Replaces any listener registered before.
        listener.set(changeListener);
    }

    @Override
    public void deregisterCallbackHandler() {
        listener.set(null);
    }

    @Override
    public String getRootSuffix() {
        return RootSuffixProvider.getLdapRootSuffix();
    }

    @Override
    public synchronized void shutdown() {
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    private synchronized LDAPConnectionPool pool() {
        if (pool == null) {
            try {
                // Opens one connection at first and lets the pool grow to ten.
                pool = new LDAPConnectionPool(LDAPConnections.open(), 1, 10);
            } catch (LDAPException e) {
                throw new LDAPServiceException("Cannot connect to the directory server", e);
            }
        }
        return pool;
    }

    private void changed(SmsEntryUid uid, int type) {
        // Read once so that a deregister between the null check and the call cannot leave a null
        // to call.
        SMSObjectListener current = listener.get();
        if (current != null) {
            current.objectChanged(uid, type);
        }
    }

    /**
     * Gives the lambda's result unchanged. Both LDAPException and the unchecked
     * LDAPServiceException from a failed connect become an SMSException carrying the DN.
     */
    private <T> T call(SmsEntryUid uid, LdapCall<T> call) throws SMSException {
        try {
            return call.apply(pool());
        } catch (LDAPException | LDAPServiceException e) {
            throw new SMSException("LDAP operation on " + uid.getUid() + " failed: " + e.getMessage(), e,
                    "sms-UNEXPECTED_LDAP_EXCEPTION");
        }
    }

    /**
     * Searches; a missing base entry gives no entries.
     */
    private List<SearchResultEntry> find(SmsEntryUid uid, String base, SearchScope scope, Filter filter,
            int timeLimit, String... attributes) throws SMSException {
        return call(uid, connections -> {
            SearchRequest request = new SearchRequest(base, scope, filter, attributes);
            request.setTimeLimitSeconds(timeLimit);
            try {
                // Copied into a new list so that callers such as delete can sort it in place.
                return new ArrayList<>(connections.search(request).getSearchEntries());
            } catch (LDAPException e) {
                // Any other result code is rethrown, so call turns it into an SMSException.
                if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT) {
                    return new ArrayList<>();
                }
                throw e;
            }
        });
    }

    private static <T> Set<String> names(Collection<T> entries, Function<T, String> name, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) {
        // Sorting comes before the limit, so the limit keeps the first names in sort order;
        // unsorted, it keeps the first the server gave. For b, A, c sorted ascending with a limit
        // of 2, the result is A, b. A limit of 0 or below keeps every name. Repeats are removed by
        // exact string, not ignoring case.
        Stream<String> names = entries.stream().map(name);
        if (sortResults) {
            names = names.sorted(ascendingOrder ? String.CASE_INSENSITIVE_ORDER
                    : String.CASE_INSENSITIVE_ORDER.reversed());
        }
        if (numOfEntries > 0) {
            names = names.limit(numOfEntries);
        }
        return names.collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String rdnValue(Entry entry) {
        try {
            // Takes the first value of the leading RDN: ou=Foo,ou=services,dc=x gives Foo.
            return entry.getParsedDN().getRDN().getAttributeValues()[0];
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Set<String>> attributes(Entry entry, Set<String> excludes) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (Attribute attribute : entry.getAttributes()) {
            // Excluded names are matched ignoring case, so excluding objectclass drops
            // objectClass.
            if (excludes.stream().noneMatch(attribute.getName()::equalsIgnoreCase)) {
                attributes.put(attribute.getName(), new LinkedHashSet<>(Arrays.asList(attribute.getValues())));
            }
        }
        return attributes;
    }

    /**
     * A filter on the attribute with a name pattern that may hold {@code *}; null or {@code *} match any value.
     */
    private static Filter pattern(String attribute, String value) {
        try {
            // The value is placed into the filter text as it is, so a * in it acts as a wildcard.
            return Filter.create("(" + attribute + "=" + (value == null ? "*" : value) + ")");
        } catch (LDAPException e) {
            // Unchecked, so a bad pattern reaches the caller as an IllegalArgumentException, not
            // an SMSException.
            throw new IllegalArgumentException("Invalid name pattern " + value, e);
        }
    }

    private static Filter parse(SmsEntryUid uid, String filter) throws SMSException {
        try {
            return Filter.create(filter);
        } catch (LDAPException e) {
            throw new SMSException("Invalid filter " + filter + " for " + uid.getUid(), e, "sms-invalid-filter");
        }
    }

    @FunctionalInterface
    private interface LdapCall<T> {
        /**
         * Lets the lambdas passed to call throw the checked LDAPException, which the
         * java.util.function types cannot.
         */
        T apply(LDAPConnectionPool connections) throws LDAPException;
    }
}
