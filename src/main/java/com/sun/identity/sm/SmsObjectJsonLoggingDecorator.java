/*
 * Records each call made to a wrapped SMSObject as one JSON line appended to a file, and still
 * returns the result or throws the error to the caller. Each interface override forwards to a
 * dynamic proxy built over SMSObject. The proxy's handler, invoke, builds the line, calls the
 * delegate reflectively and writes the line in a finally block, so failed calls are recorded too.
 * toJson turns uids, data entries, modification items, arrays, collections and maps into plain
 * values that Jackson can serialise. Writing is synchronized on the decorator, so lines from
 * concurrent calls on one decorator are appended one at a time.
 */
package com.sun.identity.sm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

import org.braledex.openam.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link SMSObject} that delegates every call and appends one JSON line per call to a debug file: the time, the
 * operation, its arguments (but the token), and its result or error. A search's entries are read to be logged and
 * handed back from memory.
 */
public class SmsObjectJsonLoggingDecorator implements SMSObject {

    private static final Logger logger = LoggerFactory.getLogger(SmsObjectJsonLoggingDecorator.class);
    /**
     * One ObjectMapper is shared by every instance; it is only used to serialise maps of plain
     * values built by toJson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SMSObject delegate;
    private final Path file;
    /**
     * The proxy that routes calls through invoke; overrides must call this field, not delegate, or
     * the call goes unrecorded.
     */
    private final SMSObject logged;

    /**
     * Decorates an SMS object.
     *
     * @param delegate the object the calls go to.
     * @param file the debug file, created with its directory when missing.
     * @throws IOException when the file's directory cannot be created.
     */
    public SmsObjectJsonLoggingDecorator(SMSObject delegate, Path file) throws IOException {
        this.delegate = delegate;
        this.file = file;
        // getParent is null for a bare file name such as "sms.json", and createDirectories cannot
        // take null, so the directory step is skipped then.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // The handler ignores the proxy argument and always calls invoke on this decorator, so
        // every SMSObject method reaching the proxy is recorded.
        this.logged = (SMSObject) Proxy.newProxyInstance(SMSObject.class.getClassLoader(),
                new Class<?>[] {SMSObject.class}, (proxy, method, args) -> invoke(method, args));
    }

    /**
     * Gets the result by calling the same method on delegate; the map keeps insertion order so
     * each line reads time, operation, arguments, then result or error.
     */
    private Object invoke(Method method, Object[] args) throws Throwable {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", Time.currentTimeMillis());
        line.put("operation", method.getName());
        // Reflection passes null args for a method without parameters, hence the empty list;
        // tokens are dropped so no token contents are written.
        line.put("arguments", args == null ? List.of() : Arrays.stream(args).filter(arg -> !(arg instanceof SSOToken))
                .map(SmsObjectJsonLoggingDecorator::toJson).collect(Collectors.toList()));
        try {
            Object result = method.invoke(delegate, args);
            // An iterator can be read only once, so it is drained into a list that is both logged
            // and handed back through a new closeable iterator. Every entry is therefore held in
            // memory until the caller has finished with it.
            if (result instanceof Iterator) {
                List<Object> entries = Lists.newArrayList((Iterator<?>) result);
                line.put("result", toJson(entries));
                return CloseableIterators.wrap(entries.iterator());
            }
            line.put("result", toJson(result));
            return result;
        } catch (InvocationTargetException e) {
            line.put("error", String.valueOf(e.getCause()));
            throw e.getCause();
        } finally {
            // Runs after the result or error has been put in the line, so each completed call
            // yields exactly one line.
            write(line);
        }
    }

    /**
     * Branch order matters: ModificationItem and arrays must be matched before the toString
     * fallback. For example, modify(token, uid, mods) is logged with arguments [uid string,
     * [{operation, attribute, values}]].
     */
    private static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        } else if (value instanceof SmsEntryUid) {
            return ((SmsEntryUid) value).getUid();
        } else if (value instanceof SMSDataEntry) {
            return Map.of("dn", ((SMSDataEntry) value).getDN(), "attributes", toJson(((SMSDataEntry) value)
                    .getAttributes()));
        } else if (value instanceof ModificationItem) {
            return toJson((ModificationItem) value);
        } else if (value instanceof Object[]) {
            return toJson(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(SmsObjectJsonLoggingDecorator::toJson)
                    .collect(Collectors.toList());
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, element) -> map.put(String.valueOf(key), toJson(element)));
            return map;
        }
        return value.toString();
    }

    private static Object toJson(ModificationItem modification) {
        List<Object> values = new ArrayList<>();
        try {
            // A NamingException while reading the values is recorded as a value, so the logging
            // does not fail the call.
            values.addAll(Collections.list(modification.getAttribute().getAll()));
        } catch (NamingException e) {
            values.add(String.valueOf(e));
        }
        return Map.of("operation", modification.getModificationOp(), "attribute",
                modification.getAttribute().getID(), "values", toJson(values));
    }

    private synchronized void write(Map<String, Object> line) {
        try {
            // Each line opens, appends and closes the file; CREATE makes the file on first use.
            Files.write(file, (MAPPER.writeValueAsString(line) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write is only warned about, so the store operation still completes.
            logger.warn("Cannot write the SMS debug file {}", file, e);
        }
    }

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {
        return logged.read(token, uid);
    }

    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException, SSOException {
        logged.create(token, uid, attributes);
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException, SSOException {
        logged.modify(token, uid, mods);
    }

    @Override
    public void delete(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {
        logged.delete(token, uid);
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) throws SMSException, SSOException {
        return logged.searchSubOrgNames(token, uid, filter, numOfEntries, sortResults, ascendingOrder, recursive);
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, String serviceName, String attrName, Set values)
            throws SMSException, SSOException {
        return logged.searchOrganizationNames(token, uid, numOfEntries, sortResults, ascendingOrder, serviceName,
                attrName, values);
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {
        return logged.subEntries(token, uid, filter, numOfEntries, sortResults, ascendingOrder);
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {
        return logged.schemaSubEntries(token, uid, filter, sidFilter, numOfEntries, sortResults, ascendingOrder);
    }

    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {
        return logged.search(token, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder);
    }

    /**
     * The returned iterator comes from memory, because invoke has already read every entry for the
     * log.
     */
    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes)
            throws SMSException, SSOException {
        return logged.search(token, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder, excludes);
    }

    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        return logged.entryExists(token, uid);
    }

    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) throws SMSException {
        logged.registerCallbackHandler(changeListener);
    }

    @Override
    public void deregisterCallbackHandler() {
        logged.deregisterCallbackHandler();
    }

    @Override
    public String getRootSuffix() throws SMSException {
        return logged.getRootSuffix();
    }

    @Override
    public void shutdown() {
        logged.shutdown();
    }
}
