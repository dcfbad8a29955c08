package org.braledex.openam.sm.file;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.util.encode.Base64url;

/**
 * An instance returning the list of realms from the file system.
 */
public class RealmHandler {

    private ConfigFileSystemHandler configFileSystemHandler;
    private String baseDn;

    public RealmHandler(String baseDn, ConfigFileSystemHandler configFileSystemHandler) {
        this.baseDn = baseDn;
        this.configFileSystemHandler = configFileSystemHandler;
    }

    /**
     * Reads all the realm dns from the file system.
     *
     * @return A Set of dns.
     * @throws IOException If the list of realms could not be determined.
     */
    public Set<String> getRealms() throws IOException {
        // All realms are listed as instances of the single global Realms config entity.
        ConfigFileId configFileId = SmsEntryUidTransformer.toGlobalRealmConfigFileId();
        Set<String> realmIds = configFileSystemHandler.readConfigEntityInstances(configFileId)
                .map(configEntity -> configEntity.metadata.entityId)
                .collect(Collectors.toSet());
        return getRealmsAsDns(realmIds);
    }

    private Set<String> getRealmsAsDns(Set<String> realmIds) {
        // Realm entity ids hold the realm path Base64url-encoded (see
        // SmsEntryUidTransformer.encode), so they are decoded before being turned into dns.
        return realmIds.stream()
                .map(realmId -> new String(Base64url.decode(realmId)))
                .map(realmPath -> ConfigFileRealmUtilities.realmToDn(realmPath, baseDn))
                .collect(Collectors.toSet());
    }
}
