package org.braledex.openam.identity.idm;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.common.configuration.AgentConfiguration;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;

import de.danielbechler.util.Strings;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.core.CoreServicesWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for obtaining identity specifics.
 */
@Singleton
public class IdentityUtils {

    private static final Logger DEBUG = LoggerFactory.getLogger(IdentityUtils.class);
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final int DEFAULT_HTTP_PORT = 80;

    private final AMIdentityRepositoryFactory identityRepositoryFactory;
    private final PrivilegedAction<SSOToken> adminTokenAction;
    private final CoreServicesWrapper coreServicesWrapper;
    private final Map<String, LoadingCache<CacheKey, Optional<AMIdentity>>> identitySearchCache =
            new ConcurrentHashMap<>();

    /**
     * Creates an instance of IdentityUtils.
     */
    @Inject
    public IdentityUtils(AMIdentityRepositoryFactory identityRepositoryFactory, PrivilegedAction<SSOToken> adminTokenAction,
            CoreServicesWrapper coreServicesWrapper) {
        this.identityRepositoryFactory = identityRepositoryFactory;
        this.adminTokenAction = adminTokenAction;
        this.coreServicesWrapper = coreServicesWrapper;
    }

    /**
     * Returns the DN for an <code>AMIdentity</code> object. If calling
     * {@link AMIdentity#getDN()} returns <code>null</code> then will attempt to
     * return {@link AMIdentity#getUniversalId()} instead.
     *
     * @param id The <code>AMIdentity</code>.
     * @return The DN.
     */
    public static String getDN(AMIdentity id) {
        // getDN() is called again on return rather than stored in a local.
        if (id.getDN() != null) {
            return id.getDN();
        }
        return id.getUniversalId();
    }

    /**
     * Returns the username for a Universal ID.
     *
     * @param universalId Universal ID.
     * @return The username or <code>null</code> if cannot be determined.
     */
    public String getIdentityName(String universalId) {
        try {
            // The name is parsed from the universal ID alone; no token is passed to the
            // constructor.
            return new AMIdentity(null, universalId).getName();
        } catch (IdRepoException ire) {
            DEBUG.warn("Unable to retrieve username from universal ID: {}", universalId, ire);
            return null;
        }
    }

    /**
     * Returns an {@link AMIdentity} for an identity name, {@link IdType} and realm.
     * Does NOT load attributes for the AMIdentity, if they are required they need 
     * to be explicitly loaded.
     *
     * <p>N.B. this method does not verify that the identity exists in the
     * underlying repository.
     *
     * @param token The token to use.
     * @param name The identity name.
     * @param type The {@link IdType}.
     * @param realm The realm.
     * @return The <code>AMIdentity</code> for the arguments.
     */
    public AMIdentity getAmIdentity(SSOToken token, String name, IdType type, final String realm) {
        return new AMIdentity(null, token, name, type, realm);
    }

    /**
     * Returns the universal ID for an {@link AMIdentity} constructed from the
     * parameters.
     *
     * @param name The identity name.
     * @param type The {@link IdType}.
     * @param realm The realm.
     * @return The universal ID.
     */
    public String getUniversalId(String name, IdType type, String realm) {
        // Builds the universal ID without a token and without checking that the identity exists.
        return new AMIdentity(null, null, name, type, realm).getUniversalId();
    }

    /**
     * Returns the universal Id of the identity.
     *
     * @param name name of the identity.
     * @param realm the realm the identity resides in.
     * @param idType type of the identity.
     *
     * @return the identity's universal id if found, otherwise an empty Optional.
     */
    public Optional<String> getUniversalId(String name, String realm, IdType idType) {
        try {
            // Empty name or realm returns empty without a realm lookup.
            if (Strings.isEmpty(name) || Strings.isEmpty(realm)) {
                DEBUG.warn("Can't resolve the universal id for the identity when user name {}" +
                        "  or realm {} is empty", name, realm);
                return Optional.empty();
            }
            Realm realmObject = Realms.of(realm);
            return getUniversalIdFromAuthD(idType, name, realmObject);
        } catch (RealmLookupException e) {
            DEBUG.warn("Failed to resolve the universal id for the identity with user name {}" +
                    " in the realm {}", name, realm, e);
            return Optional.empty();
        }
    }

    private Optional<String> getUniversalIdFromAuthD(IdType idType, String name, Realm realmObject) {
        try {
            AuthD authD = coreServicesWrapper.getAuthD();
            // Any AuthException from the lookup, including identity not found, becomes an empty
            // Optional.
            return Optional.of(authD.getIdentity(idType, name, realmObject.asDN()).getUniversalId());
        } catch (AuthException e) {
            return Optional.empty();
        }
    }

    /**
     * Checks whether the provided token has relevance as a CASPA token.
     *
     * @param ssoToken The token to check.
     * @return true if CASPA/JASPA related, false otherwise.
     */
    public static boolean isCASPAorJASPA(SSOToken ssoToken) {
        try {
            if (ssoToken == null) {
                return false;
            }

            String authType = ssoToken.getProperty("AuthType");
            // Only tokens with AuthType "Application" are inspected further; all others return
            // false.
            if (StringUtils.isNotEmpty(authType) && authType.equals("Application")) {
                //this is a CASPA related token, we are interested in it only if the agent is a J2EE or anything with
                //PEP filters installed (including Web Agent)
                String uuid = ssoToken.getProperty("sun.am.UniversalIdentifier");
                // The agent identity is read with the admin token rather than the caller's token.
                SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
                AMIdentity identity = new AMIdentity(adminToken, uuid);
                String agentType = AgentConfiguration.getAgentType(identity);
                // The agent type is compared ignoring case; any other agent type returns false.
                return "J2EEAgent".equalsIgnoreCase(agentType) || "WebAgent".equalsIgnoreCase(agentType);
            }
        } catch (IdRepoException | SSOException e) {
            // A lookup failure is treated as not CASPA/JASPA rather than propagated.
            return false;
        }

        return false;
    }

    /**
     * Searches for an active AMIdentity object using the specified parameters. If other than exactly one result
     * is found then no identity is returned.
     *
     * NB: The search results are cached since they are commonly requested, we can not store null values so
     *     instead an empty Optional is cached.
     *
     * @param realm Realm in which to search. Must not be {@code null}.
     * @param idType Identity Type. Must not be {@code null}.
     * @param searchAttributes Search parameters. Must not be {@code null} or empty.
     * @return The active AMIdentity if only one is found, a missing Optional otherwise.
     * @throws SSOException If an error occurs while validating the SSOToken.
     * @throws IdRepoException if there is an error searching the repository.
     * @throws NullPointerException if either the realm, idType or searchAttributes are {@code null}.
     * @throws IllegalArgumentException if searchAttribute is empty.
     */
    public Optional<AMIdentity> findActiveIdentity(Realm realm, IdType idType, Map<String, Set<String>> searchAttributes)
            throws SSOException, IdRepoException {
        return findActiveIdentity(realm, idType, searchAttributes, IdSearchOpModifier.AND);
    }

    /**
     * Gets the OAuth2 client associated with the given origin url and realm.
     *
     * @param realm The realm to find the client in
     * @param origin The origin to use to retrieve the client
     * @return An optional containing the AMIdentity of the associated client, if it exists
     */
    public Optional<AMIdentity> getOAuthClientForOrigin(Realm realm, URL origin) {
        final Set<String> origins;

        // Without an explicit port, match the origin both with and without the protocol's default port
        if (origin.getPort() == -1) {
            String protocol = origin.getProtocol();
            String baseOrigin = protocol + "://" + origin.getHost();
            origins = ImmutableSet.of(baseOrigin, baseOrigin + ":" + (protocol.equals("https") ? DEFAULT_HTTPS_PORT :
                    DEFAULT_HTTP_PORT));
        } else {
            String originString = origin.getProtocol() + "://" + origin.getHost() + ":" + origin.getPort();
            if (origin.getPort() == DEFAULT_HTTPS_PORT || origin.getPort() == DEFAULT_HTTP_PORT) {
                origins = ImmutableSet.of(originString, origin.getProtocol() + "://" + origin.getHost());
            } else {
                origins = ImmutableSet.of(originString);
            }
        }

        // The modifier is OR, so a client matches with any one of the origins; a match also
        // requires exactly one result overall, otherwise nothing is returned.
        Map<String, Set<String>> searchAttributes = ImmutableMap.of("AgentType", Collections.singleton("OAuth2Client"),
                "javascriptOrigins", origins);
        try {
            return findActiveIdentity(realm, IdType.AGENT, searchAttributes, IdSearchOpModifier.OR);
        } catch (SSOException | IdRepoException e) {
            DEBUG.error("could not load oauth clients for origin {}", origin, e);
            return Optional.empty();
        }
    }

    /**
     * Searches for an active AMIdentity object using the specified parameters.
     * If other than exactly one result is found then no identity is returned.
     * <p>
     * NB: The search results are cached since they are commonly requested, we can not store null values so
     * instead an empty Optional is cached.
     *
     * @param realm Realm in which to search. Must not be {@code null}.
     * @param idType Identity Type. Must not be {@code null}.
     * @param searchAttributes Search parameters. Must not be {@code null} or empty.
     * @param searchModifier How the search parameters are combined.
     * @return The active AMIdentity if only one is found, a missing Optional otherwise.
     * @throws SSOException If an error occurs while validating the SSOToken.
     * @throws IdRepoException if there is an error searching the repository.
     * @throws NullPointerException if either the realm, idType or searchAttributes are {@code null}.
     * @throws IllegalArgumentException if searchAttribute is empty.
     */
    public Optional<AMIdentity> findActiveIdentity(Realm realm, IdType idType, Map<String, Set<String>> searchAttributes,
            IdSearchOpModifier searchModifier) throws SSOException, IdRepoException {
        Reject.ifNull(realm, "Realm is null");
        Reject.ifNull(idType, "IdType is null");
        Reject.ifNull(searchAttributes, "Search attributes are null");
        Reject.ifTrue(searchAttributes.isEmpty(), "No search attributes specified");

        // The key combines the attributes and the modifier, so the same attributes searched with
        // AND and with OR are cached separately. The key holds the caller's map as given, so that
        // map must not change after the call.
        final CacheKey search = new CacheKey(searchAttributes, searchModifier);

        // Trying twice will allow us to clear the cache and load it again if the identity search was stale.
        for (int tries = 0; tries < 2; tries++) {
            try {
                // One cache per realm path and identity type, created on first use; the admin
                // token and repository are bound when the cache is built.
                LoadingCache<CacheKey, Optional<AMIdentity>> idCache = identitySearchCache.computeIfAbsent(
                        realm.asPath() + ":" + idType, r -> loadingCache(realm, idType));
                // The active check runs on every call, not only on load, so a cached identity that
                // has since been disabled is filtered out. An identity whose state can no longer
                // be read throws StaleCachedIdentityException from inside the filter.
                return idCache.get(search).filter(this::checkIdentityActive);
            } catch (ExecutionException e) {
                // Rethrows SSOException or IdRepoException raised by the loader unchanged; any
                // other cause is wrapped in a RuntimeException.
                Throwables.propagateIfPossible(e.getCause(), SSOException.class, IdRepoException.class);
                throw new RuntimeException(e);
            } catch (StaleCachedIdentityException e) {
                DEBUG.debug("Cached AMIdentity object was invalid - invalidating cache and possibly retrying");
                // Only this search key is dropped; other cached searches for the realm stay in
                // place. The cache for the path and type already exists, because computeIfAbsent
                // ran in this same pass.
                identitySearchCache.get(realm.asPath() + ":" + idType).invalidate(search);
            }
        }

        DEBUG.debug("Unable to find a valid AMIdentity object in realm {}, idType {}, searchAttrs: {}",
                realm, idType, search);
        return Optional.empty();
    }

    /**
     * A lookup failure here means the cached AMIdentity can no longer be used, so it is reported
     * as stale rather than as inactive, which lets the caller evict and retry.
     */
    private boolean checkIdentityActive(AMIdentity identity) {
        try {
            return identity.isActive();
        } catch (IdRepoException | SSOException e) {
            DEBUG.debug("Unable to check if identity {} is active due to exception: {}", identity, e, e);
            throw new StaleCachedIdentityException();
        }
    }

    private LoadingCache<CacheKey, Optional<AMIdentity>> loadingCache(Realm realm, IdType idType) {
        SSOToken token = AccessController.doPrivileged(adminTokenAction);
        AMIdentityRepository identityRepository = identityRepositoryFactory.create(realm.asPath(), token);

        // After 10 minutes an entry is reloaded on its next access, and the old value is served
        // until the reload completes. An entry unused for 4 hours is evicted.
        return CacheBuilder.newBuilder()
                // Check to see if the AMIdentity objects have been refreshed after this period
                .refreshAfterWrite(Duration.ofMinutes(10))
                // Cache entry will be evicted if not used for this period of time
                .expireAfterAccess(Duration.ofHours(4))
                .build(new AMIdentitySearchCacheLoader(identityRepository, idType));
    }

    private static class AMIdentitySearchCacheLoader extends CacheLoader<CacheKey, Optional<AMIdentity>> {

        private final AMIdentityRepository identityRepository;
        private final IdType idType;

        AMIdentitySearchCacheLoader(AMIdentityRepository identityRepository, IdType idType) {
            this.identityRepository = identityRepository;
            this.idType = idType;
        }

        @Override
        public Optional<AMIdentity> load(@Nonnull CacheKey searchAttributes) throws Exception {
            Set<AMIdentity> identities = Collections.emptySet();
            // "*" matches every name; only the search modifiers in the options narrow the result.
            IdSearchResults searchResults = identityRepository.searchIdentities(idType, "*",
                    getSearchOptions(searchAttributes));

            // A null result set counts as no matches.
            if (searchResults != null) {
                identities = searchResults.getSearchResults();
            }

            // Zero matches and several matches are treated alike. The empty Optional is cached,
            // because the cache cannot hold null, so a miss is also remembered until refresh or
            // expiry.
            if (identities.size() != 1) {
                return Optional.empty();
            }

            return Optional.of(identities.iterator().next());
        }

        private IdSearchControl getSearchOptions(CacheKey searchAttributes) {
            IdSearchControl idSearchControl = new IdSearchControl();
            // Attributes are loaded with the search, so later reads from the cached identity need
            // no extra repository round trip.
            idSearchControl.setAllReturnAttributes(true);
            // 0 is passed as the maximum result count, so a search that matches several entries
            // can return them all and is then rejected by the size check.
            idSearchControl.setMaxResults(0);
            idSearchControl.setSearchModifiers(searchAttributes.modifier, searchAttributes.searchParams);
            return idSearchControl;
        }
    }

    /**
     * Immutable value used as the cache key; equality and hash are based on both the parameters
     * and the modifier.
     */
    private final static class CacheKey {
        private final Map<String, Set<String>> searchParams;
        private final IdSearchOpModifier modifier;

        private CacheKey(Map<String, Set<String>> searchParams, IdSearchOpModifier modifier) {
            this.searchParams = searchParams;
            this.modifier = modifier;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(searchParams, cacheKey.searchParams) &&
                    Objects.equals(modifier, cacheKey.modifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(searchParams, modifier);
        }

        @Override
        public String toString() {
            return "CacheKey{" +
                    "searchParams=" + searchParams +
                    ", modifier=" + modifier +
                    '}';
        }
    }

    private static class StaleCachedIdentityException extends RuntimeException {
    }

}
