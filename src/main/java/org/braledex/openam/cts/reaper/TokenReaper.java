package org.braledex.openam.cts.reaper;

import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.openam.audit.context.AMExecutorServiceFactory;
import org.braledex.openam.cts.CoreTokenConfigImpl;
import org.braledex.openam.shared.concurrency.ThreadMonitor;

/**
 * Token reaping strategy which uses the underlying CTS data store.
 * <p>
 * To reduce the number of queries to the underlying persistence layer, deletion of
 * tokens are cached locally before being removed.
 * <p>
 * Token can also be searched for on the underlying persistence layer. Those entries which
 * when read from the store are deleted also.
 */
@Singleton
public class TokenReaper {

    private final CoreTokenConfigImpl coreTokenConfig;
    private final AMExecutorServiceFactory executorServiceFactory;
    private final ThreadMonitor threadMonitor;

    private final CachedTokenReaper cachedTokenReaper;
    private final SearchTokenReaper searchTokenReaper;

    private volatile ScheduledExecutorService cacheTokenReaperScheduledService;
    private volatile ScheduledExecutorService searchTokenReaperScheduledService;

    /**
     * Constructor
     *
     * @param coreTokenConfig Required for accessing deletion config.
     * @param executorServiceFactory Used to create scheduled services.
     * @param threadMonitor To watch the scheduled services.
     * @param cachedTokenReaper For reaping cached token deletions.
     * @param searchTokenReaper For reaping expired tokens found by searching the store.
     *
     */
    @Inject
    public TokenReaper(
            CoreTokenConfigImpl coreTokenConfig,
            AMExecutorServiceFactory executorServiceFactory,
            ThreadMonitor threadMonitor,
            CachedTokenReaper cachedTokenReaper,
            SearchTokenReaper searchTokenReaper) {

        this.coreTokenConfig = coreTokenConfig;
        this.executorServiceFactory = executorServiceFactory;
        this.threadMonitor = threadMonitor;
        this.cachedTokenReaper = cachedTokenReaper;
        this.searchTokenReaper = searchTokenReaper;
    }

    /**
     * Schedules a token deletion with the cached reaper
     *
     * @param tokenId token id
     * @param tokenType token type
     * @param expiryTime time the token expires and hence is eligible for deletion
     */
    public void scheduleTokenDeletion(String tokenId, TokenType tokenType, long expiryTime) {

        // When reaping is disabled, deletions are not cached at all.
        if (!coreTokenConfig.isReaperEnabled()) {
            return;
        }

        cachedTokenReaper.scheduleTokenDeletion(tokenId, tokenType, expiryTime);
    }

    /**
     * Unschedules a token deletion with the cached reaper
     *
     * @param tokenId token id
     */
    public void unscheduleTokenDeletion(String tokenId) {

        // Runs even when the reaper is disabled, so an id cached before disabling can still be
        // removed.
        cachedTokenReaper.unscheduleTokenDeletion(tokenId);
    }

    void start() {
        startDelegateReapers();
        // On any config change both schedulers are rebuilt so new frequencies or the enabled flag
        // take effect; synchronized stops two changes from interleaving their stop and start.
        coreTokenConfig.addListener(() -> {
            synchronized (this) {
                stopDelegateReapers();
                startDelegateReapers();
            }
        });
    }

    private void startDelegateReapers() {

        if (!coreTokenConfig.isReaperEnabled()) {
            return;
        }

        startCacheTokenReaper();
        startSearchTokenReaper();
    }

    private void startCacheTokenReaper() {

        long cacheDeletionFrequency = coreTokenConfig.getReaperCacheDeletionFrequencyMilliseconds();
        // A single thread, so cache sweeps never overlap.
        cacheTokenReaperScheduledService = executorServiceFactory.createScheduledService(1, "CacheTokenReaper");

        // Start the CacheTokenReaper
        threadMonitor.watchScheduledThread(cacheTokenReaperScheduledService, cachedTokenReaper, cacheDeletionFrequency,
                cacheDeletionFrequency, TimeUnit.MILLISECONDS);
    }

    private void startSearchTokenReaper() {

        long searchDeletionFrequency = coreTokenConfig.getReaperSearchDeletionFrequencyMilliseconds();

        // Start the SearchTokenReaper
        int initialDelay = new Random().nextInt((int) searchDeletionFrequency); // Random initial delay.

        searchTokenReaperScheduledService = executorServiceFactory.createScheduledService(1, "SearchTokenReaper");

        threadMonitor.watchScheduledThread(searchTokenReaperScheduledService, searchTokenReaper, initialDelay,
                searchDeletionFrequency, TimeUnit.MILLISECONDS);
    }

    private void stopDelegateReapers() {
        if (cacheTokenReaperScheduledService != null) {
            // shutdownNow interrupts a running sweep; the field is cleared so a later stop does
            // not shut it down again.
            cacheTokenReaperScheduledService.shutdownNow();
            cacheTokenReaperScheduledService = null;
        }
        if (searchTokenReaperScheduledService != null) {
            searchTokenReaperScheduledService.shutdownNow();
            searchTokenReaperScheduledService = null;
        }
    }

}
