package org.braledex.openam.cts.reaper;

import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openam.cts.CoreTokenConfigImpl;
import org.braledex.openam.utils.ConfigListener;
import org.braledex.openam.utils.Time;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ordered cache for token ids to be deleted. It maintains a map of token ids to expiry times and can retrieve
 * tokens by expiry time efficiently. If the map grows beyond some configurable size, the entry with the
 * highest expiry time is removed.
 * <p>
 * It is designed to be thread safe.
 */
@Singleton
class TokenExpiryCache {

    private static final Logger debug = LoggerFactory.getLogger(TokenExpiryCache.class);

    /**
     * The two collections must stay in step: every id in the map also appears once in the multimap
     * under its entry's expiry time. All mutation happens under this object's lock.
     */
    private final Map<String, ReaperEntry> tokenIdToReaperEntry;
    private final TreeMultimap<Long, String> expiryTimeToTokenIds;

    /**
     * Volatile because the cache-full message reads it outside the lock; writes happen under the
     * lock in the config listener.
     */
    private volatile int maxSize;
    private final Runnable cacheFullLogger;

    @Inject
    TokenExpiryCache(CoreTokenConfigImpl coreTokenConfig, MeterRegistry meterRegistry) {
        this(coreTokenConfig, debug, meterRegistry);
    }

    @VisibleForTesting
    TokenExpiryCache(CoreTokenConfigImpl coreTokenConfig, Logger debug, MeterRegistry meterRegistry) {
        this.tokenIdToReaperEntry = new HashMap<>(coreTokenConfig.getReaperCacheSize());
        this.expiryTimeToTokenIds = TreeMultimap.create();
        this.maxSize = coreTokenConfig.getReaperCacheSize();

        coreTokenConfig.addListener(new ConfigListener() {
            @Override
            public void configChanged() {
                synchronized (TokenExpiryCache.this) {
                    int newSize = coreTokenConfig.getReaperCacheSize();
                    // Shrinking the size evicts the latest-expiring entries at once, so the cache
                    // never holds more than the new limit.
                    if (newSize < size()) {
                        removeHighestEntries(size() - newSize);
                    }
                    maxSize = newSize;
                }
            }
        });

        // Logs at most once per minute however often the cache overflows.
        this.cacheFullLogger = throttled(new Runnable() {
            @Override
            public void run() {
                debug.error("The CTS token reaper cache is full. "
                        + "This will result in degraded performance. You should increase the cache size by setting the "
                        + "advanced server property '{}' to a number higher than {}.",
                        CoreTokenConfigImpl.REAPER_CACHE_SIZE, maxSize);
            }
        }, 1, TimeUnit.MINUTES);

        Gauge.builder("cts.reaper.cache.size", this, TokenExpiryCache::size)
                .description("number of entries in the token reaper cache")
                .register(meterRegistry);
    }

    /**
     * Add a token reaper entry to the cache. If the cache size is over a maximum size, remove a cache entry.
     * @param entry the entry to add
     */
    synchronized void add(ReaperEntry entry) {
        // Re-adding an id first drops its old expiry slot, otherwise the multimap would keep a
        // stale time for it.
        if (tokenIdToReaperEntry.containsKey(entry.getTokenId())) {
            remove(entry.getTokenId());
        }
        tokenIdToReaperEntry.put(entry.getTokenId(), entry);
        expiryTimeToTokenIds.put(entry.getExpiryTime(), entry.getTokenId());

        // The cache may go one over the limit for a moment; the entry with the highest expiry
        // (possibly the one just added) is then dropped.
        if (size() > maxSize) {
            removeHighestEntries(1);

            cacheFullLogger.run();
        }
    }

    /**
     * Removes an entry from the cache (if it is present).
     * @param tokenId the ID of the entry to remove
     */
    synchronized void remove(String tokenId) {
        ReaperEntry entry = tokenIdToReaperEntry.remove(tokenId);
        if (entry != null) {
            // Removes only this id; TreeMultimap drops the key once its last value is gone.
            expiryTimeToTokenIds.get(entry.getExpiryTime()).remove(entry.getTokenId());
        }
    }

    /**
     * Removes all cache entries with an expiry time less or equal to timestamp. The entries are returned as a list.
     * @param timestamp the timestamp to use
     * @return a list of all ReaperEntry objects with expiry dates not later than timestamp.
     */
    synchronized List<ReaperEntry> takeExpiredTokensSince(long timestamp) {
        List<ReaperEntry> results = new ArrayList<>();
        boolean pastTimestamp = false;
        // we know the entries are maintained in order of expiry time, so we can just keep popping them
        // off the collection until we hit one with an expiry time in the future, at which case we return
        while (!expiryTimeToTokenIds.isEmpty() && !pastTimestamp) {
            // Keys are sorted ascending, so the first key is the earliest expiry and polling stops
            // at the first one later than timestamp.
            long expiryTime = expiryTimeToTokenIds.asMap().firstKey();
            if (expiryTime <= timestamp) {
                // Polling takes every id sharing this expiry time in one step.
                Collection<String> tokenIds = expiryTimeToTokenIds.asMap().pollFirstEntry().getValue();
                for (String tokenId : tokenIds) {
                    ReaperEntry entry = tokenIdToReaperEntry.remove(tokenId);
                    results.add(entry); // the one removed previously
                }
            } else {
                pastTimestamp = true;
            }
        }
        return results;
    }

    /**
     * Counts entries in the id map, which equals the number of distinct ids in the multimap.
     */
    private int size() {
        return tokenIdToReaperEntry.size();
    }

    /**
     * Removes the n entries with the highest expiry times.
     * @param n the number of entries to remove
     */
    private void removeHighestEntries(int n) {
        // remove n entries with the highest expiry time. We can do deep removes quickly since TreeMultimap maintains
        // itself in sorted order.
        while (n > 0) {
            // get highest expiry time
            Collection<String> tokenIds = expiryTimeToTokenIds.asMap().lastEntry().getValue();

            // remove entries with highest expiry time from both collections
            Iterator<String> iterator = tokenIds.iterator();
            // Removing through the view iterator also updates the multimap; once a key's set is
            // empty the outer loop moves to the next highest key. Callers must pass n no larger
            // than size(), or lastEntry() returns null.
            while (iterator.hasNext() && n > 0) {
                String tokenId = iterator.next();
                tokenIdToReaperEntry.remove(tokenId);
                iterator.remove();
                n--;
            }
        }
    }

    private static Runnable throttled(final Runnable runnable, final long period, final TimeUnit periodUnit) {
        return new Runnable() {
            // Starting at 0 lets the first call always run. Callers here hold the cache lock,
            // which serialises access to lastRun.
            private long lastRun = 0;

            @Override
            public void run() {
                if (Time.currentTimeMillis() >= (lastRun + periodUnit.toMillis(period))) {
                    lastRun = Time.currentTimeMillis();
                    runnable.run();
                }
            }
        };
    }

}
