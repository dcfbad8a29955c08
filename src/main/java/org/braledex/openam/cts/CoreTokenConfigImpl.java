package org.braledex.openam.cts;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import com.iplanet.am.util.SystemProperties;
import org.braledex.am.cts.CoreTokenConfig;
import org.braledex.openam.utils.ConfigListener;

/**
 * The settings of the core token store and its token reaper, read through {@link SystemProperties}. Its
 * {@link ConfigListener}s are told when one of these settings changes.
 */
@Singleton
public class CoreTokenConfigImpl implements CoreTokenConfig {

    /** Whether expired tokens are reaped. */
    public static final String REAPER_ENABLED = "org.braledex.services.cts.reaper.enabled";
    /** The most token deletions the reaper caches. */
    public static final String REAPER_CACHE_SIZE = "org.braledex.services.cts.reaper.cache.size";
    /** Milliseconds between two runs of the cache reaper. */
    public static final String REAPER_CACHE_FREQUENCY = "org.braledex.services.cts.reaper.cache.frequency";
    /** Milliseconds between two runs of the search reaper. */
    public static final String REAPER_SEARCH_FREQUENCY = "org.braledex.services.cts.reaper.search.frequency";
    /** Milliseconds after its expiry that a token is left out of the search. */
    public static final String REAPER_SEARCH_GRACE_PERIOD = "org.braledex.services.cts.reaper.search.grace.period";
    /** The most tokens one search returns. */
    public static final String REAPER_SEARCH_MAX_RESULTS = "org.braledex.services.cts.reaper.search.max.results";
    /** Whether tokens may carry a TTL date. */
    public static final String TTL_SUPPORT_ENABLED = "org.braledex.services.cts.ttl.support.enabled";

    /**
     * Only changes to these keys reach the listeners. A new setting must be added here, or changes
     * to it go unannounced.
     */
    private static final Set<String> KEYS = Set.of(REAPER_ENABLED, REAPER_CACHE_SIZE, REAPER_CACHE_FREQUENCY,
            REAPER_SEARCH_FREQUENCY, REAPER_SEARCH_GRACE_PERIOD, REAPER_SEARCH_MAX_RESULTS, TTL_SUPPORT_ENABLED);

    /**
     * Copy-on-write lets addListener run while an observer callback is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Constructs the settings and observes their changes.
     */
    public CoreTokenConfigImpl() {
        // Each instance registers its own observer. The class is a singleton, so one observer is
        // registered per injector.
        SystemProperties.addObserver(key -> {
            if (KEYS.contains(key)) {
                // Listeners are called once per changed key and are not told which key changed.
                listeners.forEach(ConfigListener::configChanged);
            }
        });
    }

    /**
     * Adds a listener told after each change of these settings.
     *
     * @param listener the listener.
     */
    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Whether expired tokens are reaped.
     *
     * @return true when the reaper is on.
     */
    public boolean isReaperEnabled() {
        // Every getter reads the setting again on each call, so a changed value is seen without
        // restarting.
        return SystemProperties.getAsBoolean(REAPER_ENABLED, true);
    }

    /**
     * The most token deletions the reaper caches.
     *
     * @return the cache size.
     */
    public int getReaperCacheSize() {
        return SystemProperties.getAsInt(REAPER_CACHE_SIZE, 100000);
    }

    /**
     * The time between two runs of the cache reaper.
     *
     * @return milliseconds.
     */
    public long getReaperCacheDeletionFrequencyMilliseconds() {
        // The value is read as an int, so it must fit in one: at most Integer.MAX_VALUE ms, about
        // 24.8 days. The default 10000 is 10 seconds.
        return SystemProperties.getAsInt(REAPER_CACHE_FREQUENCY, 10000);
    }

    /**
     * The time between two runs of the search reaper.
     *
     * @return milliseconds.
     */
    public long getReaperSearchDeletionFrequencyMilliseconds() {
        // The default 600000 ms is 10 minutes.
        return SystemProperties.getAsInt(REAPER_SEARCH_FREQUENCY, 600000);
    }

    @Override
    public long getReaperSearchExpiryGracePeriodMilliseconds() {
        // The default 300000 ms is 5 minutes.
        return SystemProperties.getAsInt(REAPER_SEARCH_GRACE_PERIOD, 300000);
    }

    @Override
    public boolean isTtlSupportEnabled() {
        return SystemProperties.getAsBoolean(TTL_SUPPORT_ENABLED, false);
    }

    @Override
    public int getReaperSearchMaxResults() {
        // Passed to the search as its size limit. The default is 1000 tokens per search.
        return SystemProperties.getAsInt(REAPER_SEARCH_MAX_RESULTS, 1000);
    }
}
