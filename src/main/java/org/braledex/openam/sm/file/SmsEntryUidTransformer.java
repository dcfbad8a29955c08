package org.braledex.openam.sm.file;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.openam.sm.SmsDn;
import org.braledex.util.encode.Base64url;

/**
 * Transforms an ldap format uid into a file system based one (for this modules purposes, that means an UUID).
 */
public class SmsEntryUidTransformer {

    private static final String REALMS = "Realms";

    /**
     * Transforms the available information about the LDAP entry into a file system based UUID.
     *
     * @param smsDn The details about the SMS entry.
     * @param forSubEntities Whether or not the file id is for sub entities.
     *
     * @return The {@code ConfigFileId} instance for the SMS entry.
     */
    public static ConfigFileId toConfigFileId(SmsDn smsDn, boolean forSubEntities) {

        // Order matters: a realm dn asked for sub-entities falls through to the later checks
        // instead of being stored as a realm file.
        if (smsDn.isRealmDn() && !forSubEntities) {
            return buildForRealm(smsDn);
        } else if (smsDn.isSchemaDn()) {
            return buildForSchema(smsDn);
        } else if (smsDn.isServicesDn()) {
            return buildForService(smsDn);
        } else {
            return buildGeneric(smsDn);
        }

    }

    /**
     * The path is realm file name, service, version, type, then schema names; the last element
     * becomes the filename and the rest the directory path.
     */
    private static ConfigFileId buildGeneric(SmsDn smsDn) {
        // Absent optional parts are skipped, e.g. realm parts [a, b], service "svc" and nothing
        // else give path [root-a-b, svc], with filename "svc" under directory [root-a-b].
        List<String> path = concat(Stream.of(transformRealmPathToFileName(smsDn
                .getRealmParts()))
                , stream(smsDn.getServiceName())
                , stream(smsDn.getSchemaVersion())
                , stream(smsDn.getSchemaType())
                , smsDn.getSchemaNames().stream())
                .collect(Collectors.toList());
        return ConfigFileId.forRealm()
                .withEntityId(smsDn.getId())
                .withEntityPath(OptionalLists.init(path)
                        .orElse(Collections.emptyList()))
                .withFilename(OptionalLists.last(path))
                .build();
    }

    private static ConfigFileId buildForService(SmsDn smsDn) {
        return ConfigFileId.forRealm()
                .withEntityId(smsDn.getId())
                .withEntityPath(Arrays.asList(transformRealmPathToFileName(smsDn.getRealmParts())))
                .withFilename(smsDn.getSubEntityName())
                .build();
    }

    private static ConfigFileId buildForSchema(SmsDn smsDn) {
        // Schema entries are global and kept under a directory named after the service; without a
        // service name no id can be built.
        return ConfigFileId.forGlobal()
                .withEntityId(smsDn.getId())
                .withEntityPath(smsDn.getServiceName()
                        .map(Collections::singletonList)
                        .orElseThrow(() -> new IllegalArgumentException("Could not construct a schema config file id " +
                                "without a service name for dn " + smsDn)))
                .withFilename(smsDn.getSubEntityName())
                .build();
    }

    @SuppressWarnings("unchecked")
    private static ConfigFileId buildForRealm(SmsDn smsDn) {
        // A realm's entity id is its UTF-8 realm path Base64url-encoded; RealmHandler decodes it
        // back to list realms.
        return ConfigFileId.forGlobal()
                .withEntityId(smsDn.getRealmPath()
                        .map(SmsEntryUidTransformer::encode)
                        .orElseThrow(() -> new IllegalArgumentException("Could not construct a realm config file id " +
                                "for dn " + smsDn)))
                .withEntityPath(Arrays.asList(REALMS))
                .withFilename(smsDn.getRealmId())
                .build();
    }

    /**
     * Flattens the streams in argument order, keeping the element order the file path depends on.
     */
    @SafeVarargs
    private static <T> Stream<T> concat(Stream<T>... streams) {
        return Arrays.stream(streams).flatMap(s -> s);
    }

    private static <T> Stream<T> stream(Optional<T> optional) {
        return optional.map(Stream::of)
                .orElseGet(Stream::empty);
    }

    private static String encode(String id) {
        return Base64url.encode(id.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a config file id for a realm.
     *
     * @param smsDn The ldap representation of the config.
     *
     * @return {@code ConfigFileId} instance for  a realm dn.
     *
     * @throws IllegalArgumentException If a {@code ConfigFileId} could not be built for the SmsDn.
     */
    public static ConfigFileId toRealmConfigFileId(SmsDn smsDn) {
        // Fails fast when the dn carries no realm id.
        return ConfigFileId.forRealm()
                .withEntityId(smsDn.getRealmId()
                        .orElseThrow(() -> new IllegalArgumentException("Can not build realm config field id for: " + smsDn)))
                .withEntityPath(Collections.singletonList(transformRealmPathToFileName(smsDn.getRealmParts())))
                .build();
    }

    /**
     * Returns a {@code ConfigFileId} for the global realm file type.
     *
     * @return {@code ConfigFileId} instance for the global realm type.
     */
    public static ConfigFileId toGlobalRealmConfigFileId() {
        // This id names the shared global Realms entity whose instances are the individual realms.
        return ConfigFileId.forGlobal()
                .withEntityId(REALMS)
                .withEntityPath(Collections.singletonList(REALMS))
                .build();
    }

    /**
     * Realm parts become a single directory name, e.g. [] -> "root" and [a, b] -> "root-a-b";
     * parts that themselves contain "-" can therefore produce the same name.
     */
    private static String transformRealmPathToFileName(List<String> realmParts) {
        String fileName = "root";
        if (realmParts.isEmpty()) {
            return fileName;
        } else {
            return fileName + "-" + realmParts.stream()
                    .collect(Collectors.joining("-"));
        }
    }

}
