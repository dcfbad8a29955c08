package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;
import java.util.Set;

import javax.naming.directory.ModificationItem;

/**
 * A configuration store: entries named by DNs of the configuration tree, each with a map of attributes.
 */
public interface SMSObject {

    /**
     * Reads an entry's attributes.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @return the attributes, or null when there is no such entry.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException;

    /**
     * Creates an entry.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @param attributes the attributes, names to sets of values.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException, SSOException;

    /**
     * Modifies an entry.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @param mods the modifications, applied in order.
     * @throws SMSException when the entry is missing or the store fails.
     * @throws SSOException when the token is invalid.
     */
    void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException, SSOException;

    /**
     * Deletes an entry and the entries below it.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    void delete(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException;

    /**
     * Finds the DNs of the realm and its sub-realms whose names match the filter.
     *
     * @param token the caller's token.
     * @param uid the realm.
     * @param filter a realm name, or {@code *}.
     * @param numOfEntries the most to return, 0 for all.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @param recursive whether to look below the immediate sub-realms.
     * @return the realm DNs.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) throws SMSException, SSOException;

    /**
     * Finds the DNs of the realm and its sub-realms with any of the values of a service attribute.
     *
     * @param token the caller's token.
     * @param uid the realm.
     * @param numOfEntries the most to return, 0 for all.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @param serviceName the service.
     * @param attrName the attribute.
     * @param values the values.
     * @return the realm DNs.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries, boolean sortResults,
            boolean ascendingOrder, String serviceName, String attrName, Set values)
            throws SMSException, SSOException;

    /**
     * Lists the names of the entries directly below one.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @param filter a name, or {@code *}.
     * @param numOfEntries the most to return, 0 for all.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @return the names.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, boolean sortResults,
            boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * Lists the names of the entries directly below one that were made from the sub-schema named.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @param filter a name, or {@code *}.
     * @param sidFilter the sub-schema name.
     * @param numOfEntries the most to return, 0 for all.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @return the names.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * Finds the entries at and below one that match an LDAP filter.
     *
     * @param token the caller's token.
     * @param uid the entry to search from.
     * @param filter the LDAP filter.
     * @param numOfEntries the most to return, 0 for all.
     * @param timeLimit the time limit in seconds, 0 for none.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @return the value of each match's leading RDN.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * Finds the entries at and below one that match an LDAP filter, with their attributes.
     *
     * @param token the caller's token.
     * @param uid the entry to search from.
     * @param filter the LDAP filter.
     * @param numOfEntries the most to return, 0 for all.
     * @param timeLimit the time limit in seconds, 0 for none.
     * @param sortResults whether to sort.
     * @param ascendingOrder the sort order.
     * @param excludes attributes to leave out.
     * @return the matches.
     * @throws SMSException when the store fails.
     * @throws SSOException when the token is invalid.
     */
    CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes)
            throws SMSException, SSOException;

    /**
     * Whether an entry exists.
     *
     * @param token the caller's token.
     * @param uid the entry.
     * @return true when it exists.
     */
    boolean entryExists(SSOToken token, SmsEntryUid uid);

    /**
     * Sets the listener told of changes to the store.
     *
     * @param changeListener the listener.
     * @throws SMSException when the store cannot notify.
     */
    void registerCallbackHandler(SMSObjectListener changeListener) throws SMSException;

    /**
     * Removes the listener.
     */
    void deregisterCallbackHandler();

    /**
     * The root suffix of the configuration tree.
     *
     * @return the root suffix.
     * @throws SMSException when it cannot be found.
     */
    String getRootSuffix() throws SMSException;

    /**
     * Releases the store's resources.
     */
    default void shutdown() {
    }
}
