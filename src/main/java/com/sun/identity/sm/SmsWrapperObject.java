package com.sun.identity.sm;

import com.google.common.collect.Lists;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.ldap.LDAPServiceException;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.ldap.SMSLdapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.ModificationItem;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.sm.DnUtils;
import org.braledex.openam.sm.FileBasedSmsObject;
import org.braledex.openam.sm.SmsDn;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to wrap the SMSLdapObject and {@link org.braledex.openam.sm.FileBasedSmsObject}
 * and route each SMS operation to one or both of them.
 */
public class SmsWrapperObject implements SMSObject {

    private final Logger logger = LoggerFactory.getLogger(SmsWrapperObject.class);

    private SmsChangesLogger smsChangesLogger;

    private static final String SMS_OBJECT_FILEBASED_ENABLED = "com.sun.identity.sm.sms_object_filebased_enabled";
    private static final String FILEBASED_EMBEDDED_ENABLED = "com.sun.identity.sm.filebased_embedded_enabled";
    private static final String SMS_OBJECT_DUPLICATE_WRITES = "com.sun.identity.sm.sms_object_duplicate_writes";

    private SMSObject smsLdapObject;
    private SMSObject smsFileBasedObject;
    private static final Set<String> ldapServices = FileBasedConfigServiceList.getLdapServices();
    private DataStoreLookup dataStoreLookup;
    /**
     * Cached on the first call and never recomputed, so later property changes are ignored.
     */
    private static Boolean isFbcWithoutEmbeddedEnabled = null;

    /**
     * @throws SMSException If there is problem creating this object
     */
    public SmsWrapperObject() throws SMSException {
        // if file based config is enabled use both
        if (isFileBasedConfigEnabled()) {
            init(new SMSLdapObject(), new FileBasedSmsObject(getRootSuffix()));
        } else { // Use SMSLdapObject
            init(new SMSLdapObject(), null);

        }
    }

    @VisibleForTesting
    public SmsWrapperObject(SMSLdapObject smsLdapObject, FileBasedSmsObject smsFileBasedObject) throws SMSException {
        init(smsLdapObject, smsFileBasedObject);
    }

    private void init(SMSLdapObject smsLdapObject, FileBasedSmsObject smsFileBasedObject) throws SMSException {
        logger.debug("creating SMS wrapper object");
        this.smsLdapObject = smsLdapObject;
        this.smsFileBasedObject = smsFileBasedObject;
        this.smsChangesLogger = new SmsChangesLogger(getRootSuffix());
        this.dataStoreLookup = InjectorHolder.getInstance(DataStoreLookup.class);
    }

    /**
     * Check if fbc is enabled
     *
     * @return true if fbc is enabled else false
     */
    public static boolean isFileBasedConfigEnabled() {
        return SystemProperties.getAsBoolean(SMS_OBJECT_FILEBASED_ENABLED, false);
    }

    /**
     * Checks if the server is file-based configuration only, without embedded ldap.
     *
     * @return {@code true} if file-based but no embedded DS ldap
     */
    public static boolean isFbcWithoutEmbeddedEnabled() {
        if (isFbcWithoutEmbeddedEnabled == null) {
            // True only when file-based config is on and embedded LDAP is off; for example,
            // filebased enabled plus embedded disabled gives true.
            isFbcWithoutEmbeddedEnabled = !SystemProperties.getAsBoolean(FILEBASED_EMBEDDED_ENABLED, false)
                    && isFileBasedConfigEnabled();
        }
        return isFbcWithoutEmbeddedEnabled;
    }

    /**
     * Check if duplicate writes is enabled
     *
     * @return true if duplicate writes is enabled
     */
    private boolean isDuplicateWrites() {
        // Read on every call, unlike the cached flag above.
        return SystemProperties.getAsBoolean(SMS_OBJECT_DUPLICATE_WRITES, false);
    }

    /**
     * Verifies if service is supported by file-based config service
     *
     * @param dn name to check
     * @return {@code true} if its not an ldap service
     */
    private boolean isFileBasedConfigService(String dn) {
        // Any DN that matches an LDAP service routes to LDAP; every other DN counts as file-based,
        // including an empty service list.
        for (String service : ldapServices) {
            if (DnUtils.dnContainsService(dn, service)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies if fileBased readWriteMode is true
     *
     * @param uid for entry
     * @return {@code true} if fileBased readWriteMode should be enabled
     */
    private boolean isFileBasedReadWrite(SmsEntryUid uid) {
        // All three must hold before entryExists consults the file store instead of LDAP.
        return isFileBasedConfigEnabled()
                && isFileBasedConfigService(uid.getUid())
                && isDefaultDataStore(uid);
    }

    /**
     * Verifies if this sms entry belongs to the default data store id.
     *
     * @param uid Sms Entry uid
     * @return {@code true} if data store id is default
     */
    private boolean isDefaultDataStore(SmsEntryUid uid) {
        // A uid that is not an LdapSmsEntryUid maps to no data store id and so counts as not
        // default.
        return DataStoreId.DEFAULT.equals(uid.map(LdapSmsEntryUid.class, LdapSmsEntryUid::getDataStoreId));
    }

    @Override
    public Map<String, Set<String>> read(SSOToken ssoToken, SmsEntryUid uid)
            throws SMSException, SSOException {
        logger.debug("reading SMS wrapper object: {}", uid.getUid());
        // use ldap if fbc is disabled or the entry is not in the default data store
        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            return smsLdapObject.read(ssoToken, uid);
        } else { // if fbc
            if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
                return smsLdapObject.read(ssoToken, uid);
            }
            // read from file
            Map<String, Set<String>> file = smsFileBasedObject.read(ssoToken, uid);
            // In duplicate-write mode LDAP is read only to log differences; the file result is
            // still what is returned.
            if (isDuplicateWrites()) {
                // read from embedded
                Map<String, Set<String>> ldap = smsLdapObject.read(ssoToken, uid);
                // log the differences between ldap and file
                smsChangesLogger.logChanges("read", uid, ldap, file);
            }
            return file;
        }
    }

    @Override
    public void create(SSOToken ssoToken, SmsEntryUid uid, Map attributes)
            throws SMSException, SSOException {
        logger.debug("creating SMS wrapper object attribute: {}", uid.getUid());

        // use ldap if fbc is disabled or the entry is not in the default data store
        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            smsLdapObject.create(ssoToken, uid, attributes);
        } else {
            // if fbc
            if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
                smsLdapObject.create(ssoToken, uid, attributes);
                return;
            }
            smsFileBasedObject.create(ssoToken, uid, attributes);
            // Write to ldap if ldap is referenced
            // and verify when isFbcWithoutEmbeddedEnabled that creation only occurs for realms or services
            if (smsLdapObject != null && (isDuplicateWrites() || (!isFbcWithoutEmbeddedEnabled()
                    && (DnUtils.isRealmDn(uid.getUid()) || DnUtils.isServicesDn(uid.getUid()))))) {
                smsLdapObject.create(ssoToken, uid, attributes);
            }
        }
    }

    @Override
    public void modify(SSOToken ssoToken, SmsEntryUid uid, ModificationItem[] mods)
            throws SMSException, SSOException {
        logger.debug("modifying SMS wrapper object attribute: {}", uid.getUid());

        // use ldap if fbc is disabled or the entry is not in the default data store
        if (smsLdapObject != null && (!isFileBasedConfigEnabled()  || !isDefaultDataStore(uid))) {
            smsLdapObject.modify(ssoToken, uid, mods);
        } else {
            // if fbc
            if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
                smsLdapObject.modify(ssoToken, uid, mods);
                return;
            }

            //modify file
            smsFileBasedObject.modify(ssoToken, uid, mods);
            // also modify ldap when duplicating writes, or for realms when embedded ldap is in use
            if (smsLdapObject != null
                    && (isDuplicateWrites() || (!isFbcWithoutEmbeddedEnabled() && (DnUtils.isRealmDn(uid.getUid()))))) {
                smsLdapObject.modify(ssoToken, uid, mods);
            }
        }
    }

    @Override
    public void delete(SSOToken ssoToken, SmsEntryUid uid)
            throws SMSException, SSOException {
        // use ldap if fbc is disabled or the entry is not in the default data store
        logger.debug("deleting SMS wrapper object attribute: {}", uid.getUid());

        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            smsLdapObject.delete(ssoToken, uid);
        } else {
            // if fbc
            // use ldap if it's not a file based config service
            if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
                smsLdapObject.delete(ssoToken, uid);
                return;
            }
            // also delete from ldap when duplicating writes, or for realms when embedded ldap is in use
            if (smsLdapObject != null
                    && (isDuplicateWrites() || (!isFbcWithoutEmbeddedEnabled() && (DnUtils.isRealmDn(uid.getUid()))))) {
                smsLdapObject.delete(ssoToken, uid);
            }
            smsFileBasedObject.delete(ssoToken, uid);
        }
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken ssoToken, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object sub org names: {}", uid.getUid());

        return performSearch("searchSubOrgNames", ssoToken, uid,
                () -> smsLdapObject.searchSubOrgNames(ssoToken, uid, filter, numOfEntries, sortResults, ascendingOrder, recursive),
                () -> smsFileBasedObject.searchSubOrgNames(ssoToken, uid, filter, numOfEntries, sortResults, ascendingOrder, recursive));
    }


    /**
     * With file-based config off, only the LDAP call runs and the file call is never made.
     */
    private <T> Set<T> performSearch(String name, SSOToken ssoToken, SmsEntryUid uid,
            SearchFunction<T> ldapCall, SearchFunction<T> fileCall) throws SMSException, SSOException {
        // if fbc
        if (isFileBasedConfigEnabled()) {
            // Insertion order keeps file results ahead of LDAP results; duplicates across stores
            // appear once.
            Set<T> results = new LinkedHashSet<>();
            Set<T> file = fileCall.apply();
            results.addAll(file);
            Set<T> ldap = Collections.emptySet();
            // add ldap results for ldap services, existing services entries or non-default data stores
            if (smsLdapObject != null) {
                DataStoreId dataStoreId = uid.mapOrElse(LdapSmsEntryUid.class, LdapSmsEntryUid::getDataStoreId, DataStoreId.DEFAULT);
                SmsDn smsDn = SmsDn.create(uid.getUid());
                // LDAP is searched for LDAP services, for existing services entries and for
                // existing entries in non-default data stores.
                boolean isForcedLdapSearch = !isFileBasedConfigService(uid.getUid())
                        || smsDn.isServicesDn() && smsLdapObject.entryExists(ssoToken, uid);

                if (isForcedLdapSearch
                        || !dataStoreId.equals(DataStoreId.DEFAULT) && smsLdapObject.entryExists(ssoToken, uid)) {
                    ldap = ldapCall.apply();
                    results.addAll(ldap);
                }
            }
            // log the differences between ldap and file
            if (isDuplicateWrites() && isFileBasedConfigService(uid.getUid())) {
                smsChangesLogger.logChanges(name, uid, ldap, file);
            }
            return results;
        }
        return ldapCall.apply();
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken ssoToken, SmsEntryUid uid, int numOfEntries, boolean sortResults, boolean ascendingOrder, String serviceName,
            String attrName, Set values)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object org names: {}", uid.getUid());

        return performSearch("searchOrganizationNames", ssoToken, uid,
                () -> smsLdapObject.searchOrganizationNames(ssoToken, uid, numOfEntries, sortResults, ascendingOrder, serviceName, attrName, values),
                () -> smsFileBasedObject.searchOrganizationNames(ssoToken, uid, numOfEntries, sortResults, ascendingOrder, serviceName, attrName, values));
    }

    @Override
    public Set<String> subEntries(SSOToken ssoToken, SmsEntryUid uid, String filter, int numOfEntries, boolean sortResults,
            boolean ascendingOrder)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object sub entries: {}", uid.getUid());

        final Set<SmsEntryUid> entriesToSearch;
        // A services DN is searched once per known data store when the data store service exists,
        // merging results in lookup order.
        if (SmsDn.create(uid.getUid()).isServicesDn() && amDataStoreServiceExists(ssoToken)) {
            entriesToSearch = dataStoreLookup.getAllIds().stream()
                    .map(s -> LdapSmsEntryUid.of(uid.getUid(), s))
                    //retain ordering in set
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            entriesToSearch = Collections.singleton(uid);
        }

        Set<String> searchResults = new LinkedHashSet<>();

        for (SmsEntryUid searchUid : entriesToSearch) {
            searchResults.addAll(performSearch("subEntries", ssoToken, searchUid,
                    () -> smsLdapObject.subEntries(ssoToken, searchUid, filter, numOfEntries, sortResults, ascendingOrder),
                    () -> smsFileBasedObject.subEntries(ssoToken, searchUid, filter, numOfEntries, sortResults, ascendingOrder)));
        }

        return searchResults;
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken ssoToken, SmsEntryUid uid, String filter, String sidFilter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object schema sub entries: {}", uid.getUid());

        return performSearch("schemaSubEntries", ssoToken, uid,
                () -> smsLdapObject.schemaSubEntries(ssoToken, uid, filter, sidFilter, numOfEntries, sortResults, ascendingOrder),
                () -> smsFileBasedObject.schemaSubEntries(ssoToken, uid, filter, sidFilter, numOfEntries, sortResults, ascendingOrder));

    }

    @Override
    public Set<String> search(SSOToken ssoToken, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit, boolean sortResults, boolean ascendingOrder)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object: {}", uid.getUid());

        return performSearch("search", ssoToken, uid,
                () -> smsLdapObject.search(ssoToken, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder),
                () -> smsFileBasedObject.search(ssoToken, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder));
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken ssoToken, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit, boolean sortResults, boolean ascendingOrder,
            Set<String> excludes)
            throws SMSException, SSOException {
        logger.debug("searching SMS wrapper object: {}", uid.getUid());

        Iterator<SMSDataEntry> smsLdapEntries = Collections.emptyIterator();

        // LDAP results are gathered whenever the entry exists there, even when file-based config
        // is off.
        if (smsLdapObject != null && smsLdapObject.entryExists(ssoToken, uid)) {
            smsLdapEntries = smsLdapObject.search(ssoToken, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder, excludes);
        }

        if (isFileBasedConfigEnabled()) {
            Iterator<SMSDataEntry> smsFileEntries = smsFileBasedObject.search(ssoToken, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder, excludes);

            List<SMSDataEntry> allEntries = Lists.newArrayList();
            // Both iterators are drained into lists so the entries can be merged and compared; the
            // whole result is held in memory.
            ArrayList<SMSDataEntry> fileEntries = Lists.newArrayList(smsFileEntries);
            allEntries.addAll(fileEntries);

            ArrayList<SMSDataEntry> ldapEntries = Lists.newArrayList(smsLdapEntries);
            allEntries.addAll(ldapEntries);
            // log the differences between ldap and file
            if (isDuplicateWrites()) {
                smsChangesLogger.logChanges("searchSMSDataEntry", uid, ldapEntries, fileEntries);
            }

            // File entries come first, then LDAP entries; no de-duplication is done here.
            return CloseableIterators.wrap(allEntries.iterator());
        } else {
            return CloseableIterators.wrap(smsLdapEntries);
        }
    }

    @Override
    public boolean entryExists(SSOToken ssoToken, SmsEntryUid uid) {
        logger.debug("entryExists SMS wrapper object: {}", uid.getUid());

        // Falls back to the file store only for file-based, default-store entries when file-based
        // config is enabled.
        if (smsLdapObject != null && !isFileBasedReadWrite(uid)) {
            return smsLdapObject.entryExists(ssoToken, uid);
        }

        return smsFileBasedObject.entryExists(ssoToken, uid);
    }

    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener)
            throws SMSException {
        if (smsLdapObject != null) {
            smsLdapObject.registerCallbackHandler(changeListener);
        }
        if (smsFileBasedObject != null) {
            smsFileBasedObject.registerCallbackHandler(changeListener);
        }
    }

    @Override
    public void deregisterCallbackHandler() {
        if (smsLdapObject != null) {
            smsLdapObject.deregisterCallbackHandler();
        }
        if (smsFileBasedObject != null) {
            smsFileBasedObject.deregisterCallbackHandler();
        }
    }

    @Override
    public String getRootSuffix() throws SMSException {
        try {
            return RootSuffixProvider.getLdapRootSuffix();
        } catch (LDAPServiceException e) {
            throw new SMSException(e, "sms-UNEXPECTED_LDAP_EXCEPTION");
        }
    }

    @Override
    public void shutdown() {
        // Only the LDAP store is shut down; the file-based object has no shutdown call here.
        if (smsLdapObject != null) {
            smsLdapObject.shutdown();
        }
    }

    private boolean amDataStoreServiceExists(SSOToken ssoToken) throws SSOException, SMSException {
        // Routed through this wrapper's entryExists, so the check follows the same store choice as
        // other entries.
        SmsEntryUid uid = LdapSmsEntryUid.of("ou=amDataStoreService,ou=services," + getRootSuffix());
        return entryExists(ssoToken, uid);
    }

    @FunctionalInterface
    private interface SearchFunction<T> {
        Set<T> apply() throws SMSException, SSOException;
    }
}
