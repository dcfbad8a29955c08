package org.braledex.openam.sm.file;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.braledex.json.JsonValue;

/**
 * Reads and writes config entities as JSON files under the configuration directory, each file under its
 * {@link FileLocks} lock. An entity's sub-entities are kept in the directory named as its file without
 * {@code .json}.
 */
public class ConfigFileSystemHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String JSON = ".json";

    private final Path base;

    public ConfigFileSystemHandler(Path base) {
        // An absolute, normalised base means the same file always resolves to the same path,
        // whatever the working directory or any . and .. segments.
        this.base = base.toAbsolutePath().normalize();
    }

    /**
     * Whether the file (or, for an id without a filename, the directory) exists.
     *
     * @param id the id.
     * @return true when it exists.
     */
    public boolean exists(ConfigFileId id) {
        // No lock is taken here.
        return Files.exists(id.resolve(base));
    }

    /**
     * Reads the entity of a file.
     *
     * @param id the file's id.
     * @return the entity.
     * @throws IOException when the file cannot be read.
     */
    public ConfigEntity readConfigEntity(ConfigFileId id) throws IOException {
        return read(id.resolve(base));
    }

    /**
     * Writes the entity to a file, creating its directory; the content is replaced in one move.
     *
     * @param id the file's id.
     * @param entity the entity.
     * @throws IOException when the file cannot be written.
     */
    public void writeConfigEntity(ConfigFileId id, ConfigEntity entity) throws IOException {
        Path file = id.resolve(base);
        // The directory must exist before the temporary file is written in it.
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target, so the move stays on one file system. Its
        // name ends in .tmp, so isConfigFile never reads it as an entity.
        Path temporary = file.resolveSibling("." + file.getFileName() + ".tmp");
        // The lock is on the target and covers both the write and the move, so two writers of one
        // file never share the temporary file at once.
        Lock lock = FileLocks.getWriteLock(file);
        lock.lock();
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), entity);
            // With ATOMIC_MOVE, a file system that cannot move atomically throws instead of
            // copying, so readers never see half a file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes a file with its sub-entities, or a directory with everything in it.
     *
     * @param id the id.
     * @throws IOException when something cannot be deleted.
     */
    public void delete(ConfigFileId id) throws IOException {
        Path path = id.resolve(base);
        // For a file id, the file is deleted under its lock. For a directory id, resolve and
        // resolveChildren give the same path, so deleteDirectory removes it all.
        if (!Files.isDirectory(path)) {
            Lock lock = FileLocks.getWriteLock(path);
            lock.lock();
            try {
                Files.deleteIfExists(path);
            } finally {
                lock.unlock();
            }
        }
        // This runs outside any lock and does nothing when the directory does not exist.
        FileUtils.deleteDirectory(id.resolveChildren(base).toFile());
    }

    /**
     * Reads the entities directly below the id.
     *
     * @param id the id.
     * @return the entities, none when there is no such directory.
     * @throws IOException when a file cannot be read.
     */
    public Stream<ConfigEntity> readConfigEntityInstances(ConfigFileId id) throws IOException {
        List<ConfigEntity> entities = new ArrayList<>();
        // Only .json files directly in the directory are read, sorted by path; subdirectories are
        // skipped.
        for (Path file : list(id.resolveChildren(base))) {
            entities.add(read(file));
        }
        return entities.stream();
    }

    /**
     * Reads the entity at the id and all entities below it, lazily; a file that cannot be read then fails the
     * stream with an {@link SmsFileSystemException}.
     *
     * @param id the id.
     * @return the entities.
     * @throws IOException when the directories cannot be walked.
     */
    public Stream<ConfigEntity> readConfig(ConfigFileId id) throws IOException {
        // Paths are collected now and files are read only as the stream is consumed. The id's own
        // file comes first, then every .json file below it.
        List<Path> files = new ArrayList<>();
        Path at = id.resolve(base);
        if (Files.isRegularFile(at)) {
            files.add(at);
        }
        Path children = id.resolveChildren(base);
        if (Files.isDirectory(children)) {
            try (Stream<Path> walk = Files.walk(children)) {
                // Sorting the paths keeps the order the same from run to run.
                walk.filter(ConfigFileSystemHandler::isConfigFile).sorted().forEach(files::add);
            }
        }
        return files.stream().map(file -> {
            try {
                return read(file);
            } catch (IOException e) {
                // The exception is unchecked because a stream lambda cannot throw IOException. It
                // surfaces in the stream's terminal operation.
                throw new SmsFileSystemException("Failed to read " + file, e);
            }
        });
    }

    /**
     * The sub-schema name ({@code sunServiceID}) stored with an entity.
     *
     * @param id the entity's id.
     * @return the name, or null when there is no such file or it holds none.
     * @throws IOException when the file cannot be read.
     */
    public String readSubSchemaName(ConfigFileId id) throws IOException {
        // A missing file gives null without reading anything.
        return Files.isRegularFile(id.resolve(base)) ? readConfigEntity(id).metadata.sunServiceID : null;
    }

    /**
     * The services of a realm, from the directory holding its services container file: the service of each entity
     * there and the name of each service directory.
     *
     * @param id the id of the realm's services container.
     * @return the service names.
     * @throws IOException when the directory cannot be read.
     */
    public Set<String> listServices(ConfigFileId id) throws IOException {
        // The realm's directory holds the services container file beside the service files and
        // directories.
        Path directory = id.resolve(base).getParent();
        Set<String> services = new HashSet<>();
        for (Path file : list(directory)) {
            // Every .json file here is read, the container file included; one without an
            // entityType adds nothing.
            String service = read(file).metadata.entityType;
            if (service != null && !service.isEmpty()) {
                services.add(service);
            }
        }
        if (Files.isDirectory(directory)) {
            try (Stream<Path> entries = Files.list(directory)) {
                // A service directory counts by name even without a file. A service with both a
                // file and a directory is listed once, since services is a set.
                entries.filter(Files::isDirectory).forEach(path -> services.add(path.getFileName().toString()));
            }
        }
        return services;
    }

    private static List<Path> list(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            // A missing directory gives no files rather than an error.
            return List.of();
        }
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(ConfigFileSystemHandler::isConfigFile).sorted().collect(Collectors.toList());
        }
    }

    private static boolean isConfigFile(Path path) {
        return Files.isRegularFile(path) && path.getFileName().toString().endsWith(JSON);
    }

    private static ConfigEntity read(Path file) throws IOException {
        Lock lock = FileLocks.getReadLock(file);
        lock.lock();
        try {
            // The file is bound as a Map, so a file whose top level is not a JSON object fails
            // with an IOException from Jackson.
            return JsonToConfigEntityTransformer.transform(JsonValue.json(MAPPER.readValue(file.toFile(), Map.class)));
        } finally {
            lock.unlock();
        }
    }
}
