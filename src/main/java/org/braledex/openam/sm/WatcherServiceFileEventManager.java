/*
 * Keeps a listener told of JSON files that appear or change under a directory tree. start may run
 * once: it registers the tree, recording the JSON files already there as known, then hands the
 * blocking loop to a daemon thread. That thread maps each signalled key back to its directory,
 * registers new directories with notification on, and passes files to changed. changed picks the
 * event type from the known-file set, which both threads share.
 */
package org.braledex.openam.sm;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSObjectListener;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.event.NamingEvent;

import org.braledex.openam.sm.file.FileMonitorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the configuration directory tree with a {@link WatchService} on a daemon thread. When a JSON file is
 * created or changed it reads the entry's DN from the file and tells the listener: {@code OBJECT_ADDED} for a file
 * not seen before, else {@code OBJECT_CHANGED}. New directories are watched as they appear.
 */
public class WatcherServiceFileEventManager implements FileEventManager {

    private static final Logger logger = LoggerFactory.getLogger(WatcherServiceFileEventManager.class);

    /**
     * Set and cleared from other threads while the watcher thread reads it; while it is null,
     * changes are dropped.
     */
    private final AtomicReference<SMSObjectListener> listener = new AtomicReference<>();
    /**
     * Event contexts are names relative to the watched directory, so each key keeps its directory
     * for resolving them.
     */
    private final Map<WatchKey, Path> directories = new ConcurrentHashMap<>();
    /**
     * A path's first successful add marks it as new; files present at start are added without any
     * event.
     */
    private final Set<Path> knownFiles = ConcurrentHashMap.newKeySet();
    /**
     * Only written in the synchronized start; once it is set, a second start fails.
     */
    private WatchService watchService;

    @Override
    public synchronized void start(Path directory) throws IOException, InvalidStateException {
        if (watchService != null) {
            throw new InvalidStateException("The file event manager is already watching " + directory);
        }
        Files.createDirectories(directory);
        watchService = directory.getFileSystem().newWatchService();
        // No events at startup: existing files count as known, so their later edits report
        // OBJECT_CHANGED.
        register(directory, false);
        Thread thread = new Thread(this::watch, "sms-file-watcher");
        // Daemon, so the thread blocked in take does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Watches a directory before reading what it holds, so that whatever is created in it later raises an event of
     * its own, then does the same for each directory in it.
     */
    private void register(Path directory, boolean notify) throws IOException {
        directories.put(directory.register(watchService, ENTRY_CREATE, ENTRY_MODIFY), directory);
        List<Path> children;
        try (Stream<Path> paths = Files.list(directory)) {
            children = paths.collect(Collectors.toList());
        }
        for (Path path : children) {
            if (Files.isDirectory(path)) {
                register(path, notify);
            } else if (notify) {
                changed(path);
            } else if (isJson(path)) {
                knownFiles.add(path);
            }
        }
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = watchService.take();
                Path directory = directories.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Skips keys that are no longer mapped and events whose context is not a path,
                    // such as an overflow.
                    if (directory != null && event.context() instanceof Path) {
                        handle(directory.resolve((Path) event.context()));
                    }
                }
                // A key that cannot be reset, for example because its directory was deleted, gives
                // no more events, so its mapping is dropped.
                if (!key.reset()) {
                    directories.remove(key);
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            logger.debug("SMS file watcher stopped", e);
        }
    }

    private void handle(Path path) {
        try {
            if (Files.isDirectory(path)) {
                // Files may be created in a new directory before it is registered, so the listing
                // reports those too.
                register(path, true);
            } else {
                changed(path);
            }
        } catch (NoSuchFileException e) {
            logger.debug("{} went before it could be watched", path);
        } catch (IOException e) {
            logger.warn("Cannot watch {}", path, e);
        }
    }

    private void changed(Path file) {
        if (!isJson(file)) {
            return;
        }
        // For example, the first event for a.json adds it and gives OBJECT_ADDED; a later modify
        // finds it known and gives OBJECT_CHANGED.
        int type = knownFiles.add(file) ? NamingEvent.OBJECT_ADDED : NamingEvent.OBJECT_CHANGED;
        String dn = FileMonitorUtils.getDnFromFile(file.toFile());
        // Read once, so an unset between the null check and the call cannot leave a null listener;
        // a null DN skips the call.
        SMSObjectListener current = listener.get();
        if (dn != null && current != null) {
            current.objectChanged(LdapSmsEntryUid.of(dn), type);
        }
    }

    private static boolean isJson(Path path) {
        return path.getFileName().toString().endsWith(".json");
    }

    @Override
    public void setCallbackHandler(SMSObjectListener listener) {
        this.listener.set(listener);
    }

    @Override
    public void unsetCallbackHandler() {
        listener.set(null);
    }
}
