/*
 * Tests token reaping against real LDAP entries written under the tokens container. It covers
 * scheduling through TokenReaper only while reaping is on; the started reaper deleting tokens at
 * its set frequencies, stopping and restarting with the setting; CachedTokenReaper deleting cached
 * tokens that are due; SearchTokenReaper keeping to its grace period, result limit and TTL
 * setting; TokenDeleter choosing a strategy by token type; and TokenExpiryCache ordering and size.
 * Settings go through SystemProperties and are reset after each test, and drain waits for queued
 * deletions.
 */
package org.braledex.openam.cts.reaper;

import static org.braledex.am.cts.api.tokens.CoreTokenField.EXPIRY_DATE;
import static org.braledex.am.cts.api.tokens.CoreTokenField.TOKEN_ID;
import static org.braledex.am.cts.api.tokens.CoreTokenField.TOKEN_TYPE;
import static org.braledex.am.cts.api.tokens.CoreTokenField.TTL_DATE;
import static org.braledex.am.cts.api.tokens.TokenType.GENERIC;
import static org.braledex.am.cts.api.tokens.TokenType.OAUTH;
import static org.braledex.am.cts.api.tokens.TokenType.SESSION;
import static org.braledex.openam.cts.CoreTokenConfigImpl.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.ldap.LDAPConnections;
import com.sun.identity.sm.RootSuffixProvider;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.StaticUtils;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.am.cts.reaper.TokenDeletionStrategy;
import org.braledex.directory.TestDirectory;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openam.cts.CoreTokenConfigImpl;
import org.braledex.openam.utils.Time;
import org.braledex.util.promise.Promise;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class TokenReaperTest {

    /**
     * One hour in milliseconds, used to place expiries well before or after now.
     */
    private static final long HOUR = 3_600_000;
    private static final String CONTAINER = "ou=tokens," + RootSuffixProvider.getLdapRootSuffix();
    /**
     * One connection shared by all tests, to write and check token entries directly.
     */
    private static LDAPConnection ldap;

    @BeforeAll
    static void startDirectory() throws Exception {
        TestDirectory.start();
        ldap = LDAPConnections.open();
        // Reaping starts off, so background deletions happen only in tests that turn it on.
        SystemProperties.put(REAPER_ENABLED, "false");
    }

    @AfterAll
    static void closeDirectory() {
        ldap.close();
    }

    @BeforeEach
    void emptyTokenContainer() throws LDAPException {
        // The container is created on the first run and emptied of its direct children before each
        // test. Token entries have no children of their own.
        if (ldap.getEntry(CONTAINER) == null) {
            ldap.add(CONTAINER, new Attribute("objectClass", "top", "organizationalUnit"));
        }
        for (SearchResultEntry entry : ldap.search(CONTAINER, SearchScope.ONE, "(objectClass=*)").getSearchEntries()) {
            ldap.delete(entry.getDN());
        }
    }

    @AfterEach
    void restoreSettings() throws Exception {
        SystemProperties.put(REAPER_ENABLED, "false");
        for (String key : List.of(REAPER_CACHE_SIZE, REAPER_CACHE_FREQUENCY, REAPER_SEARCH_FREQUENCY,
                REAPER_SEARCH_GRACE_PERIOD, REAPER_SEARCH_MAX_RESULTS, TTL_SUPPORT_ENABLED)) {
            // Each tuned setting is put back to null before the next test.
            SystemProperties.put(key, null);
        }
        // Deletions still queued from this test are waited on, so they cannot land in the next
        // test's container.
        drain();
    }

    @Test
    void schedulesDeletionsOnlyWhileReapingIsEnabled() {
        TokenReaper reaper = InjectorHolder.getInstance(TokenReaper.class);
        TokenExpiryCache cache = InjectorHolder.getInstance(TokenExpiryCache.class);
        long later = Time.currentTimeMillis() + HOUR;
        // Taking everything up to Long.MAX_VALUE empties the cache of entries earlier tests left
        // behind.
        cache.takeExpiredTokensSince(Long.MAX_VALUE);
        // Scheduled while reaping is off, so this entry is expected never to reach the cache.
        reaper.scheduleTokenDeletion("while-off", GENERIC, later);
        SystemProperties.put(REAPER_ENABLED, "true");
        reaper.scheduleTokenDeletion("while-on", GENERIC, later);
        reaper.scheduleTokenDeletion("unscheduled", GENERIC, later);
        reaper.unscheduleTokenDeletion("unscheduled");
        // Of the three schedules, only the one made while on and not unscheduled remains.
        assertEquals(List.of("while-on"), ids(cache.takeExpiredTokensSince(Long.MAX_VALUE)));
    }

    @Test
    void startedReaperRunsAtItsFrequenciesStopsWhenOffAndRestartsOnChange() throws Exception {
        SystemProperties.put(REAPER_CACHE_FREQUENCY, "20");
        SystemProperties.put(REAPER_SEARCH_FREQUENCY, "50");
        // A grace period of 0 lets the search reaper delete a token as soon as it has expired.
        SystemProperties.put(REAPER_SEARCH_GRACE_PERIOD, "0");
        SystemProperties.put(REAPER_ENABLED, "true");
        TokenReaperStarter.start();
        TokenReaper reaper = InjectorHolder.getInstance(TokenReaper.class);
        long now = Time.currentTimeMillis();
        // The searched token expired a second ago. The cached token's stored expiry is an hour
        // away, so only its schedule at now + 100 can remove it.
        addToken("searched", GENERIC, now - 1000, false);
        addToken("cached", GENERIC, now + HOUR, false);
        reaper.scheduleTokenDeletion("cached", GENERIC, now + 100);
        await(() -> !exists("searched") && !exists("cached"));

        SystemProperties.put(REAPER_ENABLED, "false");
        // Deletions already queued are waited on before checking that nothing new gets deleted.
        drain();
        addToken("while-off", GENERIC, now - 1000, false);
        // A token already expired survives this 300 ms wait while reaping is off.
        Thread.sleep(300);
        assertTrue(exists("while-off"));

        // Turning the setting back on is enough to resume reaping; start is not called again.
        SystemProperties.put(REAPER_ENABLED, "true");
        await(() -> !exists("while-off"));
    }

    @Test
    void cacheReaperRunDeletesTheCachedTokensWhoseExpiryHasPassed() throws Exception {
        CachedTokenReaper reaper = InjectorHolder.getInstance(CachedTokenReaper.class);
        long now = Time.currentTimeMillis();
        // Both stored expiries are an hour away, so which one is deleted depends only on the
        // scheduled expiry.
        addToken("expired", SESSION, now + HOUR, false);
        addToken("later", SESSION, now + HOUR, false);
        reaper.scheduleTokenDeletion("expired", SESSION, now - 1);
        reaper.scheduleTokenDeletion("later", SESSION, now + HOUR);
        reaper.run();
        drain();
        assertFalse(exists("expired"));
        assertTrue(exists("later"));
        // The remaining schedule is removed before the test ends.
        reaper.unscheduleTokenDeletion("later");
    }

    @Test
    void searchReaperDeletesExpiredTokensPastTheGracePeriodUpToMaxResultsLeavingTtlTokens() throws Exception {
        SystemProperties.put(REAPER_SEARCH_GRACE_PERIOD, "60000");
        // At most one result per run, with TTL support on.
        SystemProperties.put(REAPER_SEARCH_MAX_RESULTS, "1");
        SystemProperties.put(TTL_SUPPORT_ENABLED, "true");
        SearchTokenReaper reaper = InjectorHolder.getInstance(SearchTokenReaper.class);
        long now = Time.currentTimeMillis();
        addToken("old-session", SESSION, now - HOUR, false);
        addToken("old-oauth", OAUTH, now - HOUR, false);
        addToken("old-ttl", GENERIC, now - HOUR, true);
        // Expired a second ago, which is inside the grace period, so no run below deletes it.
        addToken("in-grace", GENERIC, now - 1000, false);

        reaper.run();
        drain();
        // Exactly one of the two old tokens goes in the first run; the test does not fix which.
        assertEquals(1, (exists("old-session") ? 1 : 0) + (exists("old-oauth") ? 1 : 0));

        SystemProperties.put(REAPER_SEARCH_MAX_RESULTS, "100");
        reaper.run();
        drain();
        // With the limit raised, the other old token goes too. The TTL token stays while TTL
        // support is on.
        assertFalse(exists("old-session") || exists("old-oauth"));
        assertTrue(exists("old-ttl") && exists("in-grace"));

        SystemProperties.put(TTL_SUPPORT_ENABLED, "false");
        reaper.run();
        drain();
        // Once TTL support is off, the token with a TTL date is reaped like the others.
        assertFalse(exists("old-ttl"));
        assertTrue(exists("in-grace"));
    }

    @Test
    void deleterUsesTheStrategyOfTheTokenTypeElseTheDefaultAndRefusesTwoForOneType() throws Exception {
        List<String> deletedBySessionStrategy = new ArrayList<>();
        TokenDeletionStrategy sessionStrategy = strategy(SESSION, deletedBySessionStrategy);
        DefaultDeletionStrategy fallback = InjectorHolder.getInstance(DefaultDeletionStrategy.class);
        // The deleter has one strategy, for sessions, and falls back to the default strategy for
        // every other type.
        TokenDeleter deleter = new TokenDeleter(fallback, Set.of(sessionStrategy));
        addToken("session", SESSION, 0, false);
        addToken("generic", GENERIC, 0, false);

        deleter.delete("session", SESSION, 0).getOrThrow();
        PartialToken deleted = deleter.delete("generic", GENERIC, 0).getOrThrow();
        assertEquals(List.of("session"), deletedBySessionStrategy);
        // The session strategy only records the id and deletes nothing, so the session entry is
        // still stored.
        assertTrue(exists("session"));
        assertFalse(exists("generic"));
        // The default strategy's result carries the deleted token's type.
        assertEquals(GENERIC, deleted.getValue(TOKEN_TYPE));
        assertThrows(CoreTokenException.class, () -> deleter.delete("missing", GENERIC, 0).getOrThrow());
        // Two strategies claiming the same type are refused when the deleter is built.
        assertThrows(IllegalStateException.class,
                () -> new TokenDeleter(fallback, Set.of(sessionStrategy, strategy(SESSION, new ArrayList<>()))));
    }

    @Test
    void expiryCacheKeepsExpiryOrderOneSlotPerIdAndItsSize() {
        AtomicInteger cacheFullMessages = new AtomicInteger();
        // The proxy counts calls to error, which the cache uses to report it is full; any other
        // logger call returns null.
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> method.getName().equals("error") ? cacheFullMessages.incrementAndGet() : null);
        MeterRegistry registry = new MeterRegistry();
        SystemProperties.put(REAPER_CACHE_SIZE, "3");
        TokenExpiryCache cache = new TokenExpiryCache(
                InjectorHolder.getInstance(CoreTokenConfigImpl.class), logger, registry);

        cache.add(entry("c", 300));
        cache.add(entry("a", 100));
        cache.add(entry("b", 200));
        // A second add for "a" takes the place of its first entry, so three ids fill three slots.
        cache.add(entry("a", 150));
        assertEquals(3, registry.get("cts.reaper.cache.size").gauge().value());
        cache.add(entry("d", 400));
        // "d" (400) and "e" (50) arrive while the cache is full. The takes below show that e is
        // kept, and one error is logged across the two adds.
        cache.add(entry("e", 50));
        assertEquals(1, cacheFullMessages.get());

        SystemProperties.put(REAPER_CACHE_SIZE, "2");
        // After the cap drops to 2, the gauge reads 2 without any call on the cache.
        assertEquals(2, registry.get("cts.reaper.cache.size").gauge().value());
        // Only e (50) is due by 100; a (150) is the only other entry left, so the cache kept the
        // two earliest expiries.
        assertEquals(List.of("e"), ids(cache.takeExpiredTokensSince(100)));
        assertEquals(List.of("a"), ids(cache.takeExpiredTokensSince(Long.MAX_VALUE)));
    }

    private static ReaperEntry entry(String id, long expiry) {
        return new ReaperEntry(id, GENERIC, expiry);
    }

    private static List<String> ids(List<ReaperEntry> entries) {
        return entries.stream().map(ReaperEntry::getTokenId).collect(Collectors.toList());
    }

    private static TokenDeletionStrategy strategy(TokenType type, List<String> deleted) {
        // A strategy that records the ids it is given, deletes nothing, and completes at once with
        // a token holding only the id.
        return new TokenDeletionStrategy() {
            @Override
            public Set<TokenType> getSupportedTokenTypes() {
                return EnumSet.of(type);
            }

            @Override
            public Promise<PartialToken, CoreTokenException> delete(String id, TokenType tokenType, long expiry) {
                deleted.add(id);
                return Promise.of(CompletableFuture.completedFuture(new PartialToken(Map.of(TOKEN_ID, id))));
            }
        };
    }

    private static void addToken(String id, TokenType type, long expiry, boolean withTtl) throws LDAPException {
        Entry entry = new Entry(dn(id));
        entry.addAttribute("objectClass", "top", "extensibleObject");
        entry.addAttribute(TOKEN_ID.getLdapAttribute(), id);
        entry.addAttribute(TOKEN_TYPE.getLdapAttribute(), type.name());
        // The expiry is stored as LDAP generalized time; a TTL token gets the same time in its TTL
        // attribute.
        entry.addAttribute(EXPIRY_DATE.getLdapAttribute(), StaticUtils.encodeGeneralizedTime(expiry));
        if (withTtl) {
            entry.addAttribute(TTL_DATE.getLdapAttribute(), StaticUtils.encodeGeneralizedTime(expiry));
        }
        ldap.add(entry);
    }

    private static String dn(String id) {
        // RDN builds the naming component from the raw id, escaping it as LDAP requires.
        return new RDN(TOKEN_ID.getLdapAttribute(), id) + "," + CONTAINER;
    }

    private static boolean exists(String id) {
        try {
            return ldap.getEntry(dn(id)) != null;
        } catch (LDAPException e) {
            // Wrapped as unchecked so exists can be called inside a BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the store's task queue has run what was queued, and what those tasks queued in turn. */
    private static void drain() throws Exception {
        DefaultDeletionStrategy strategy = InjectorHolder.getInstance(DefaultDeletionStrategy.class);
        for (int i = 0; i < 2; i++) {
            // No token has this id, so each call fails, and assertThrows checks that it did. The
            // second call covers tasks that the first round queued.
            assertThrows(CoreTokenException.class, () -> strategy.delete("no-such-token", GENERIC, 0).getOrThrow());
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Real wall-clock time with a 5 second limit, polled every 10 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }
}
