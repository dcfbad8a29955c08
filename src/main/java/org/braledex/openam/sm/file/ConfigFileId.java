package org.braledex.openam.sm.file;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Names a configuration file: under the configuration directory, {@code global/} or {@code realm/}, then the entity
 * path, then {@code <filename>.json}. Without a filename it names the directory at the entity path. Each element
 * passes through {@link FilenameUtils#sanitise(String)}.
 */
public final class ConfigFileId {

    private static final String JSON = ".json";

    private final String area;
    private final String entityId;
    private final List<String> entityPath;
    private final String filename;

    private ConfigFileId(Builder builder) {
        this.area = builder.area;
        this.entityId = builder.entityId;
        // The id copies the builder's list, so changes to that list after build do not reach the
        // id. A null entity path throws here.
        this.entityPath = new ArrayList<>(builder.entityPath);
        this.filename = builder.filename;
    }

    public static Builder forGlobal() {
        return new Builder("global");
    }

    public static Builder forRealm() {
        return new Builder("realm");
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * The file, or for an id without a filename the directory, under the base directory.
     *
     * @param base the configuration directory.
     * @return the path.
     */
    Path resolve(Path base) {
        Path directory = resolveEntityPath(base);
        // Only the sanitised filename reaches the path; toString shows the raw one.
        return filename == null ? directory : directory.resolve(FilenameUtils.sanitise(filename) + JSON);
    }

    /**
     * The directory holding the entries below this one: the file's path without {@code .json}, or the directory.
     *
     * @param base the configuration directory.
     * @return the directory.
     */
    Path resolveChildren(Path base) {
        Path directory = resolveEntityPath(base);
        // This is the same as resolve without .json: the children of realm/a/b.json live in
        // realm/a/b/.
        return filename == null ? directory : directory.resolve(FilenameUtils.sanitise(filename));
    }

    private Path resolveEntityPath(Path base) {
        // The area is always "global" or "realm", set by forGlobal or forRealm, so it is not
        // sanitised.
        Path path = base.resolve(area);
        for (String element : entityPath) {
            path = path.resolve(FilenameUtils.sanitise(element));
        }
        return path;
    }

    @Override
    public String toString() {
        // This uses the raw names, so it can differ from the resolved path. An empty entity path
        // with filename x gives "global//x.json".
        return area + "/" + String.join("/", entityPath) + (filename == null ? "" : "/" + filename + JSON);
    }

    /**
     * Builds a {@link ConfigFileId}.
     */
    public static final class Builder {

        private final String area;
        private String entityId;
        private List<String> entityPath = new ArrayList<>();
        private String filename;

        private Builder(String area) {
            this.area = area;
        }

        public Builder withEntityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder withEntityPath(List<String> entityPath) {
            // The caller's list is kept as is until build copies it.
            this.entityPath = entityPath;
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder withFilename(Optional<String> filename) {
            // An empty Optional clears any filename set earlier.
            return withFilename(filename.orElse(null));
        }

        public ConfigFileId build() {
            return new ConfigFileId(this);
        }
    }
}
