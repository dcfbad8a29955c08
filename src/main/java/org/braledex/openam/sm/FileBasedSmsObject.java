/*
 * Stores service management (SMS) configuration as files under the server's configuration
 * directory rather than in a directory server. Each read, create, modify, delete and search
 * request names an entry by a DN-style uid. That uid is parsed into an SmsDn and mapped to a
 * ConfigFileId, and ConfigEntityConverter translates between LDAP-style attribute maps and the
 * ConfigEntity objects that ConfigFileSystemHandler reads and writes. Service and plugin schema
 * XML is held in SchemaMemory rather than read back from files. Create, modify and delete are
 * audited and then reported to an SMSObjectListener that is resolved lazily once setup is
 * complete, while an optional file watcher reports file changes to a registered callback.
 */
package org.braledex.openam.sm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.CloseableIterators;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSNotificationManager;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SMSObjectListener;
import com.sun.identity.sm.SmsEntryUid;
import com.sun.identity.sm.ldap.SMSLdapUtils;

import io.vavr.control.Either;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.event.NamingEvent;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.auditors.SMSAuditor;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigFileId;
import org.braledex.openam.sm.file.ConfigFileRealmUtilities;
import org.braledex.openam.sm.file.ConfigFileSystemHandler;
import org.braledex.openam.sm.file.FileBasedConfigConstants;
import org.braledex.openam.sm.file.RealmHandler;
import org.braledex.openam.sm.file.SmsEntryUidTransformer;
import org.braledex.openam.sm.file.SmsFileSystemException;
import org.braledex.openam.sm.file.converter.ConfigEntityConverter;
import org.braledex.openam.sm.file.converter.SchemaResolver;
import org.braledex.openam.sm.file.converter.ServiceSchemaProvider;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.TreeMapEntry;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A File Based Implementation of SMS.
 */
public class FileBasedSmsObject implements SMSObject {

    /**
     * Object class value given to the root realm entry that the constructor seeds when it is
     * missing.
     */
    public static final String DOMAIN = "domain";
    private static final String OBJECT_CLASS = "objectclass";
    private static final String TOP = "top";
    /**
     * The trailing comma lets this be prefixed to a suffix to form a DN, e.g. "ou=services," +
     * "dc=example,dc=com" gives "ou=services,dc=example,dc=com"; both the services entry and
     * getBaseDn are built this way.
     */
    private static final String OU_SERVICES = "ou=services,";
    private static final String SUN_SERVICE_COMPONENT = "sunServiceComponent";
    private static final String ORGANIZATIONAL_UNIT = "organizationalunit";
    private final Logger logger = LoggerFactory.getLogger(FileBasedSmsObject.class);
    /**
     * Assigned only when the file system watcher is enabled, and never by the test constructor;
     * callers check isFileSystemWatcherEnabled before touching it.
     */
    private FileEventManager fileEventManager;
    private ConfigFileSystemHandler configFileSystemHandler;
    private RealmHandler realmHandler;
    private ConfigEntityConverter configEntityConverter;
    /**
     * Empty after the public constructor and filled on first use by getSmsNotificationManager; the
     * test constructor presets it so that lookup is skipped.
     */
    private final AtomicReference<SMSObjectListener> smsObjectListenerReference = new AtomicReference<>();
    private final String rootSuffix;

    /**
     * Read once per instance from system properties and defaulting to false; it decides both
     * whether a watcher is started and whether callback registration has any effect.
     */
    private final boolean isFileSystemWatcherEnabled = SystemProperties.getAsBoolean(
            FileBasedConfigConstants.FILESYSTEM_WATCHER_ENABLED, false);

    /**
     * Construct a new instance for the given root suffix.
     *
     * @param rootSuffix The root dn suffix for the openam server instance.
     * @throws SMSException If the construction of the fileEventManager or of the root realm failed.
     */
    public FileBasedSmsObject(String rootSuffix) throws SMSException {
        logger.info("SMS File Based Configuration initialisation starting with suffix {}...", rootSuffix);
        this.rootSuffix = rootSuffix;
        // One base directory is shared by the file handler, the schema resolver and the watcher,
        // so all of them see the same tree.
        Path basePath = Paths.get(AMSetupServlet.getConfigurationFileDirectory());
        configFileSystemHandler = new ConfigFileSystemHandler(basePath);
        // rootSuffix must already be assigned here, because getBaseDn reads it to give the realm
        // handler its base DN.
        realmHandler = new RealmHandler(getBaseDn(), configFileSystemHandler);
        configEntityConverter = new ConfigEntityConverter(
                InjectorHolder.getInstance(SmsJsonConverterFactory.class),
                new ServiceSchemaProvider(new SchemaResolver(configFileSystemHandler)));

        // The watcher is started before ensureRootRealmExists runs, so any seeding writes happen
        // while it is already watching the directory.
        if (isFileSystemWatcherEnabled) {
            fileEventManager = new WatcherServiceFileEventManager();
            try {
                fileEventManager.start(basePath);
            } catch (IOException | FileEventManager.InvalidStateException e) {
                // A watcher that cannot start aborts construction rather than leaving the store
                // running without notifications.
                throw new SMSException("Failed to instantiate the FileEventManger", e,
                        "sms-filebased-cannot-start-manager");
            }
            logger.info("SMS File Based Configuration File System Notifications enabled");
        }

        ensureRootRealmExists(rootSuffix);

        logger.info("SMS File Based Configuration initialisation complete: for directory {}", basePath);
    }

    /**
     * Seeds the root entry and its ou=services child only when their files are missing, so
     * restarting over an existing directory leaves them untouched. It goes through write with a
     * null token, so nothing is audited and no listener is notified. An SSOException raised along
     * the way is rethrown as an SMSException.
     */
    private void ensureRootRealmExists(String rootSuffix) throws SMSException {
        try {
            final SmsDn rootDn = SmsDn.create(rootSuffix);
            if (!configFileSystemHandler.exists(rootDn.toConfigFileId())) {
                write(rootDn, ImmutableMap.builder()
                        .put(OBJECT_CLASS, ImmutableSet.of(DOMAIN, TOP)).build(), null);
            }
            final SmsDn servicesDn = SmsDn.create(OU_SERVICES + rootSuffix);
            if (!configFileSystemHandler.exists(servicesDn.toConfigFileId())) {
                write(servicesDn, ImmutableMap.builder()
                        .put(OBJECT_CLASS, ImmutableSet.of(ORGANIZATIONAL_UNIT, TOP, SUN_SERVICE_COMPONENT)).build(),
                        null);
            }
        } catch (SSOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }

    /**
     * Builds an instance with injected collaborators and no watcher; the supplied notification
     * manager is used as the listener, though only once AMSetupServlet reports the server
     * configured.
     */
    @VisibleForTesting
    FileBasedSmsObject(String rootSuffix, ConfigFileSystemHandler configFileSystemHandler,
                       ConfigEntityConverter configEntityConverter,
                       SMSNotificationManager smsNotificationManager) {
        this.rootSuffix = rootSuffix;
        this.configFileSystemHandler = configFileSystemHandler;
        this.realmHandler = new RealmHandler(getBaseDn(), configFileSystemHandler);
        this.configEntityConverter = configEntityConverter;
        this.smsObjectListenerReference.set(smsNotificationManager);
    }

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {
        // The token must not be null, because its principal is read for logging before any lookup.
        logger.trace("read dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());

        final SmsDn smsDn = SmsDn.create(uid.getUid());
        return readFileData(token, smsDn);
    }

    /**
     * Resolves an entry's attributes from one of three places and returns null when the entry is
     * absent, which modify treats as an error and write passes on as the existing values. Service
     * and plugin schema DNs are answered from SchemaMemory with a synthesized object class set;
     * every other DN is read from its config file.
     */
    private Map<String, Set<String>> readFileData(final SSOToken token, final SmsDn smsDn) throws SMSException {
        final Map<String, Set<String>> attrs;

        if (smsDn.isSchemaDn()) {
            // A schema DN is presumed to carry a service name; Optional.get would throw if it were
            // empty.
            String serviceSchema = SchemaMemory.getServiceSchema(smsDn.getServiceName().get());
            if (serviceSchema != null) {
                attrs = new LinkedHashMap<>();
                final Set<String> objectClasses = new LinkedHashSet<>(Arrays.asList(TOP, "sunService"));
                attrs.put(OBJECT_CLASS, objectClasses);
                // Every service schema entry reports the same constant ou value, whatever service
                // is asked for.
                attrs.put("ou", Collections.singleton("1.0"));
                attrs.put("sunServiceSchema", Collections.singleton(serviceSchema));
            } else {
                attrs = null;
            }
        } else if (smsDn.isPluginSchemaDn()) {
            String pluginSchema = SchemaMemory.getPluginSchema(smsDn.getServiceName().get(),
                    smsDn.getInterfaceName(), smsDn.getPluginSchemaName());
            if (pluginSchema != null) {
                attrs = new LinkedHashMap<>();
                final Set<String> objectClasses = new LinkedHashSet<>(Arrays.asList(TOP, "sunService"));
                attrs.put(OBJECT_CLASS, objectClasses);
                // Unlike service schemas, plugin schema entries take their ou from the plugin
                // schema name.
                attrs.put("ou", Collections.singleton(smsDn.getPluginSchemaName()));
                attrs.put("sunPluginSchema", Collections.singleton(pluginSchema));
            } else {
                attrs = null;
            }
        } else if (configFileSystemHandler.exists(smsDn.toConfigFileId())) {
            try {
                final ConfigEntity configEntity = configFileSystemHandler.readConfigEntity(smsDn.toConfigFileId());
                attrs = configEntityConverter.convertToLdapAttributes(token, smsDn, configEntity);
            } catch (IOException e) {
                throw new SMSException("Failed to read entity : " + smsDn, e, "sms-entry-cannot-access");
            }
        } else {
            attrs = null;
        }
        return attrs;
    }

    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException, SSOException {
        logger.debug("create dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        logger.trace("create attributes {}", attributes);
        final SmsDn smsDn = SmsDn.create(uid.getUid());

        write(smsDn, attributes, token);

        SMSAuditor.newAuditor(token, uid, null).auditCreate(attributes);
        notifyListeners(uid, NamingEvent.OBJECT_ADDED);
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException, SSOException {
        logger.debug("modify dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        logger.trace("modify mods {}", mods);

        SmsDn smsDn = SmsDn.create(uid.getUid());
        final Map<String, Set<String>> initialAttributes = readFileData(token, smsDn);
        if (initialAttributes == null) {
            throw new SMSException("Modification of null object " + uid, "sms-entry-cannot-modify");
        }
        // Working on a copy keeps initialAttributes unchanged, so the auditor later receives the
        // values as they were before modification.
        final Map<String, Set<String>> attributes = new LinkedHashMap<>(initialAttributes);
        for (final ModificationItem modification : mods) {
            final String attributeId = modification.getAttribute().getID();

            switch (modification.getModificationOp()) {
                case DirContext.ADD_ATTRIBUTE: {
                    try {
                        // The union of new and existing values, e.g. existing {a, b} plus added
                        // {b, c} gives {a, b, c}. The result is a HashSet, so value order is not
                        // kept.
                        Set<String> concat = concat(toSet(modification), attributes.get(attributeId));
                        attributes.put(attributeId, concat);
                    } catch (NamingException e) {
                        throw new SMSException(e, "sms-entry-cannot-modify");
                    }
                    break;
                }
                case DirContext.REPLACE_ATTRIBUTE: {
                    try {
                        // Replacement keeps the order in which the modification lists its values.
                        attributes.put(attributeId, toSet(modification));
                    } catch (NamingException e) {
                        throw new SMSException(e, "sms-entry-cannot-modify");
                    }
                    break;
                }
                case DirContext.REMOVE_ATTRIBUTE: {
                    // The whole attribute is dropped, whatever values the modification item
                    // carries.
                    attributes.remove(attributeId);
                    break;
                }
                default: {
                    // An unknown operation code aborts the loop; because the write only happens
                    // after the loop, earlier modifications in the same array are not saved
                    // either.
                    String error = MessageFormat.format(
                            "Unknown modification of {0} modification operation {1}", uid,
                            modification.getModificationOp());
                    throw new SMSException(error, "sms-entry-cannot-modify");
                }
            }
        }

        // The existing values handed to the converter are an empty map here, unlike write, which
        // passes what it has just read.
        writeFileData(smsDn, attributes, token, Collections.emptyMap());

        // The auditor receives the attributes as they stood before the change, together with the
        // modification items.
        SMSAuditor.newAuditor(token, uid, initialAttributes).auditModify(mods);
        notifyListeners(uid, NamingEvent.OBJECT_CHANGED);
    }

    /**
     * Treats a null set as empty, e.g. concat({x}, null) gives {x} and concat(null, null) gives an
     * empty set.
     */
    private Set<String> concat(Set<String> first, Set<String> second) {
        Set<String> concat = new HashSet<>();
        if (first != null) {
            concat.addAll(first);
        }
        if (second != null) {
            concat.addAll(second);
        }
        return concat;
    }

    /**
     * Reads the stored attributes first so the converter can see the current values; for a new
     * entry these are null.
     */
    private void write(SmsDn smsDn, Map attributes, SSOToken token) throws SMSException, SSOException {
        final Map<String, Set<String>> existingValues = readFileData(token, smsDn);
        writeFileData(smsDn, attributes, token, existingValues);
    }

    /**
     * Service schema DNs only update SchemaMemory and write no file. Plugin schema DNs update
     * SchemaMemory and also write their remaining attributes to a file, as every other DN does.
     * The attribute map is copied first, so removing the schema keys leaves the caller's map
     * intact.
     */
    private void writeFileData(SmsDn smsDn, Map<String, Set<String>> attributes, SSOToken token,
                               Map<String, Set<String>> existingValues) throws SMSException, SSOException {
        final ConfigFileId configFileId = smsDn.toConfigFileId();

        final Map<String, Set<String>> serviceAttributes = new LinkedHashMap<>(attributes);
        if (smsDn.isSchemaDn()) {
            final Set<String> schemaXml = serviceAttributes.remove("sunServiceSchema");
            if (schemaXml != null) {
                // Only the first value of the set is stored; an empty set would make
                // iterator().next() throw NoSuchElementException.
                SchemaMemory.putServiceSchema(smsDn.getServiceName().get(), schemaXml.iterator().next());
            }
        } else {
            if (smsDn.isPluginSchemaDn()) {
                final Set<String> pluginSchemaXml = serviceAttributes.remove("sunPluginSchema");
                if (pluginSchemaXml != null) {
                    SchemaMemory.putPluginSchema(smsDn.getServiceName().get(), smsDn.getInterfaceName(),
                            smsDn.getPluginSchemaName(), pluginSchemaXml.iterator().next());
                }
            }
            // The converter receives the token and the prior values alongside the attributes to
            // turn into an entity.
            final ConfigEntity entity = configEntityConverter.convertToEntity(
                    smsDn, serviceAttributes, token, existingValues);
            try {
                configFileSystemHandler.writeConfigEntity(configFileId, entity);
            } catch (IOException e) {
                String error = MessageFormat.format("Failed to write entity configuration: {0}", configFileId);
                throw new SMSException(error, e, "sms-entry-cannot-create");
            }
        }
    }

    /**
     * Turns every value into a String with String.valueOf; the LinkedHashSet keeps first-seen
     * order and collapses duplicates, e.g. values a, b, a give {a, b}.
     */
    private Set<String> toSet(ModificationItem modification) throws NamingException {
        final NamingEnumeration<?> enumeration = modification.getAttribute().getAll();
        final Set<String> results = new LinkedHashSet<>();
        while (enumeration.hasMore()) {
            results.add(String.valueOf(enumeration.next()));
        }
        return results;
    }

    @Override
    public void delete(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {
        logger.debug("delete dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());

        final SmsDn smsDn = SmsDn.create(uid.getUid());
        final Map<String, Set<String>> initialAttributes = readFileData(token, smsDn);
        try {
            final ConfigFileId configFileId = smsDn.toConfigFileId();
            configFileSystemHandler.delete(configFileId);
            if (smsDn.isRealmDn()) {
                // If this second delete fails, the entry file is already gone and the IOException
                // is still reported as a failure.
                configFileSystemHandler.delete(SmsEntryUidTransformer.toRealmConfigFileId(smsDn));
            }
        } catch (IOException e) {
            final String error = MessageFormat.format("failed to delete sms entry {0}", uid.getUid());
            logger.error(error, e);
            throw new SMSException(error, e, "sms-entry-cannot-access");
        }

        SMSAuditor.newAuditor(token, uid, initialAttributes).auditDelete();
        notifyListeners(uid, NamingEvent.OBJECT_REMOVED);
    }

    /**
     * Does nothing until the server is configured, so no listener is notified while setup is still
     * running.
     */
    private void notifyListeners(SmsEntryUid uid, int action) {
        getSmsNotificationManager().ifPresent(smsObjectListener -> smsObjectListener.objectChanged(uid, action));
    }

    /**
     * Returns empty before setup completes without touching the reference. After that,
     * updateAndGet keeps any listener already stored, so SMSNotificationManager.getInstance is
     * only consulted while the reference is empty.
     */
    private Optional<SMSObjectListener> getSmsNotificationManager() {
        if (!AMSetupServlet.isConfigured()) {
            return Optional.empty();
        }

        final SMSObjectListener listener = this.smsObjectListenerReference.updateAndGet(smsObjectListener ->
                (smsObjectListener != null) ? smsObjectListener : SMSNotificationManager.getInstance());
        return Optional.of(listener);
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
                                         boolean sortResults, boolean ascendingOrder, boolean recursive)
            throws SMSException, SSOException {
        logger.trace("SearchSubOrgNames dn '{}' by subject '{}' with filter {} recursive {}",
                uid.getUid(), token.getPrincipal().getName(), filter, recursive);
        final String parentRealmDn = uid.getUid();
        Set<String> realms = null;
        try {
            realms = realmHandler.getRealms();
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }

        // When the parent is the base DN, every realm passes; otherwise a realm passes if it is
        // the parent itself or ConfigFileRealmUtilities counts it as a child.
        realms = realms.stream()
                .filter(realmDn -> getBaseDn().equals(parentRealmDn)
                        || realmDn.equals(parentRealmDn)
                        || ConfigFileRealmUtilities.isChildRealm(parentRealmDn, realmDn))
                .filter(realmDn -> filter.equals("*") ||
                        realmDn.startsWith("o=" + filter + ","))
                .collect(Collectors.toSet());
        logger.trace("SearchSubOrgNames return {} realms", realms.size());
        return realms;
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
                                               boolean sortResults, boolean ascendingOrder, String serviceName,
                                               String attrName, Set values) throws SMSException, SSOException {

        logger.trace("searchOrganizationNames dn '{}' by subject '{}' with serviceName {} attrName {} values {}",
                uid.getUid(), token.getPrincipal().getName(), serviceName, attrName, values);
        final Filter filter = Filter.valueOf(SMSLdapUtils.getOrganisationAttributeFilter(serviceName, attrName, values));
        final String parentRealmDn = uid.getUid();
        Set<Either<IOException, String>> realmDns = null;
        try {
            final Set<String> realms = realmHandler.getRealms();
            realmDns = realms.stream()
                    .filter(realmDn -> getBaseDn().equals(parentRealmDn)
                            || realmDn.equals(parentRealmDn)
                            || ConfigFileRealmUtilities.isChildRealm(parentRealmDn, realmDn))
                    .map(realmDn -> {
                        try {
                            return Either.<IOException, ConfigEntity>right(
                                    configFileSystemHandler.readConfigEntity(SmsDn.create(realmDn).toConfigFileId()));
                        } catch (IOException e) {
                            return Either.<IOException, ConfigEntity>left(e);
                        }
                    })
                    .filter(either -> either.isLeft() || either.map(configEntity ->
                            filterConfigEntry(token, filter, configEntity)).get())
                    .map(either -> either.map(configEntity -> configEntity.metadata.uid))
                    .collect(Collectors.toSet());

            // If several reads failed, which error is reported depends on the set's iteration
            // order.
            final Optional<Either<IOException, String>> first = realmDns.stream().filter(Either::isLeft).findFirst();
            if (first.isPresent()) {
                throw first.get().getLeft();
            }
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }

        logger.trace(String.format("searchOrganizationNames dn return %d results", realmDns.size()));
        // Every element left here is a right, since any left has already caused a throw above.
        return realmDns.stream().map(Either::get).collect(Collectors.toSet());
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
                                  boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {

        logger.trace("subEntries dn '{}' by subject '{}' with filter {}",
                uid.getUid(), token.getPrincipal().getName(), filter);

        final SmsDn smsDn = SmsDn.create(uid.getUid());
        Set<String> entries = subEntries(filter, smsDn);
        if (sortResults) {
            entries = entries.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        logger.trace("subEntries return {} entries", entries.size());
        return entries;
    }

    /**
     * The services DN lists its service names directly from the file handler. Any other DN reads
     * the entity instances under its sub-entity file id and keeps those for which the requested
     * DN's isParentOf holds. Each kept DN goes back through SmsDn to yield its sub-entity name,
     * which must then pass filterEntry.
     */
    private Set<String> subEntries(String filter, SmsDn smsDn) throws SMSException {
        final ConfigFileId configFileId = smsDn.toConfigFileIdForSubEntities();
        if (smsDn.isServicesDn()) {
            try {
                return configFileSystemHandler.listServices(configFileId);
            } catch (IOException e) {
                throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
            }
        } else {
            try {
                return configFileSystemHandler.readConfigEntityInstances(configFileId)
                        .map(entity -> SmsDn.create(entity.metadata.uid))
                        .map(SmsDn::getDn)
                        .filter(smsDn.getDn()::isParentOf)
                        .map(Dn::toString)
                        .map(SmsDn::create)
                        .map(entityDn -> entityDn.getSubEntityName())
                        .filter(name -> filterEntry(filter, name))
                        .collect(Collectors.toSet());
            } catch (IOException e) {
                throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
            }
        }
    }

    /**
     * A null filter or "*" accepts everything; any other filter is an exact, case-insensitive
     * match with no wildcards, e.g. "Default" matches "default", but "def*" matches only a name
     * that is literally "def*".
     */
    private boolean filterEntry(String filter, String name) {
        if (filter == null) {
            return true;
        } else if ("*".equals(filter)) {
            return true;
        } else {
            return filter.equalsIgnoreCase(name);
        }
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
                                        int numOfEntries, boolean sortResults, boolean ascendingOrder)
            throws SMSException, SSOException {

        logger.trace("schemaSubEntries dn '{}' by subject '{}' with filter {} sidFilter {}",
                uid.getUid(), token.getPrincipal().getName(), filter, sidFilter);


        final SmsDn smsDn = SmsDn.create(uid.getUid());
        final ConfigFileId configFileId = smsDn.toConfigFileId();
        Set<String> entityNames;
        try {
            entityNames = configFileSystemHandler.readConfigEntityInstances(configFileId)
                    .filter(entity -> sidFilter.equals(entity.metadata.sunServiceID))
                    .map(configEntity -> configEntity.metadata.uid)
                    .map(SmsDn::create)
                    .filter(dn -> dn.isChildOf(smsDn))
                    .map(SmsDn::getSubEntityName)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
        logger.trace("schemaSubEntries return {} entityNames", entityNames.size());
        return entityNames;
    }

    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
                              int timeLimit, boolean sortResults, boolean ascendingOrder) throws SMSException,
            SSOException {
        logger.trace("search dn '{}' by subject '{}' with filter {}",
                uid.getUid(), token.getPrincipal().getName(), filter);

        logger.trace("search return 0 results");
        try {
            final SmsDn smsDn = SmsDn.create(uid.getUid());
            final Filter ldapFilter = Filter.valueOf(filter);
            return configFileSystemHandler.readConfig(smsDn.toConfigFileId())
                    .filter(entity -> filterConfigEntry(token, ldapFilter, entity))
                    .map(entity -> SmsDn.create(entity.metadata.uid).getDn().rdn()
                            .getFirstAva().getAttributeValue().toString())
                    .collect(Collectors.toSet());
        } catch (IOException | SmsFileSystemException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }

    /**
     * Each entity is converted to LDAP attributes and then to an in-memory entry, so the filter is
     * evaluated against the same attribute view that read returns.
     */
    private boolean filterConfigEntry(SSOToken token, Filter filter, ConfigEntity entity) {
        final SmsDn entityDn = SmsDn.create(entity.metadata.uid);
        final Entry entry = convertToLdapEntry(token, entity, entityDn);
        return filter.matches(entry).toBoolean();
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
                                                  int timeLimit, boolean sortResults, boolean ascendingOrder,
                                                  Set<String> excludes) throws SMSException, SSOException {
        logger.trace("search dn '{}' by subject '{}' with filter {} excludes {} ",
                uid.getUid(), token.getPrincipal().getName(), filter, excludes);

        logger.trace("search return empty iterator");
        try {
            final SmsDn smsDn = SmsDn.create(uid.getUid());
            final Filter ldapFilter = Filter.valueOf(filter);
            return CloseableIterators.wrap(
                    configFileSystemHandler.readConfig(smsDn.toConfigFileId())
                            .filter(entity -> filterConfigEntry(token, ldapFilter, entity))
                            .map(entity -> {
                                SmsDn entityDn = SmsDn.create(entity.metadata.uid);
                                final Map<String, Set<String>> entityAttributes =
                                        configEntityConverter.convertToLdapAttributes(token, entityDn, entity);
                                return new SMSDataEntry(entityDn.getDn().toString(), entityAttributes);
                            })
                            .iterator());
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }

    private Entry convertToLdapEntry(SSOToken token, ConfigEntity entity, SmsDn entityDn) {
        final Map<String, Set<String>> entityAttributes =
                configEntityConverter.convertToLdapAttributes(token, entityDn, entity);
        return convertToLdapEntry(entityDn.getDn().toString(), entityAttributes);
    }

    /**
     * Adds one attribute value at a time, so an attribute whose set is empty does not appear in
     * the entry at all.
     */
    private Entry convertToLdapEntry(String dn, Map<String, Set<String>> attrs) {
        final TreeMapEntry treeMapEntry = new TreeMapEntry(dn);
        for (Map.Entry<String, Set<String>> mapEntry : attrs.entrySet()) {
            for (String value : mapEntry.getValue()) {
                treeMapEntry.addAttribute(mapEntry.getKey(), value);
            }
        }
        return treeMapEntry;
    }

    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        final SmsDn smsDn = SmsDn.create(uid.getUid());
        return configFileSystemHandler.exists(smsDn.toConfigFileId());
    }

    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) {
        if (isFileSystemWatcherEnabled) {
            fileEventManager.setCallbackHandler(changeListener);
        }
    }

    @Override
    public void deregisterCallbackHandler() {
        if (isFileSystemWatcherEnabled) {
            fileEventManager.unsetCallbackHandler();
        }
    }

    /**
     * The services container DN; the realm handler is built on it, and realm searches treat it as
     * meaning that every realm is in scope.
     */
    private String getBaseDn() {
        return OU_SERVICES + getRootSuffix();
    }

    @Override
    public String getRootSuffix() {
        return rootSuffix;
    }
}
