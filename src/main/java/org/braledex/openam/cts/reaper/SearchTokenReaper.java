/*
 * Builds a store query for tokens whose expiry date is at or before the current time minus a
 * configured grace period, and submits it asynchronously to the persistent store. Each run
 * re-reads the grace period, TTL setting and result limit from the config, so changes take effect
 * on the next run. Results go to a handler obtained from the provider on every run. A failure to
 * submit the query is logged rather than thrown.
 */
package org.braledex.openam.cts.reaper;

import java.util.Calendar;

import javax.inject.Inject;
import javax.inject.Provider;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.CoreTokenConfig;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.filter.TokenFilterBuilder;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.openam.utils.Time;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches the token store for tokens which have passed their expiry time and deletes them
 */
class SearchTokenReaper implements Runnable {

    /**
     * Built once and shared by all runs; it matches only tokens with no TTL date, and is applied
     * only when TTL support is enabled.
     */
    private static final QueryFilter<CoreTokenField> EXCLUDE_TTL_FILTER = getExcludesTtlTokensFilter();

    private final CoreTokenConfig coreTokenConfig;
    private final Logger debug;
    private final CTSPersistentStore ctsPersistentStore;
    private final Provider<ReaperDeleteOnQueryResultHandler> resultHandler;

    @Inject
    SearchTokenReaper(
            CoreTokenConfig coreTokenConfig,
            CTSPersistentStore ctsPersistentStore,
            Provider<ReaperDeleteOnQueryResultHandler> handler) {
        this(coreTokenConfig, LoggerFactory.getLogger(SearchTokenReaper.class), ctsPersistentStore, handler);
    }

    @VisibleForTesting
    SearchTokenReaper(CoreTokenConfig coreTokenConfig,
                      Logger debug,
                      CTSPersistentStore ctsPersistentStore,
                      Provider<ReaperDeleteOnQueryResultHandler> resultHandler) {
        this.coreTokenConfig = coreTokenConfig;
        this.debug = debug;
        this.ctsPersistentStore = ctsPersistentStore;
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        // Example: if the time is 10,000,000 ms and the grace period is 60,000 ms, the cutoff is
        // 9,940,000 ms, so only tokens that expired at least a minute ago match.
        long timestamp = Time.currentTimeMillis() - coreTokenConfig.getReaperSearchExpiryGracePeriodMilliseconds();
        TokenFilter tokenFilter = getTokenFilter(
                timestamp,
                coreTokenConfig.isTtlSupportEnabled(),
                coreTokenConfig.getReaperSearchMaxResults());

        try {
            ctsPersistentStore.attributeQueryAsync(tokenFilter, Options.defaultOptions(), resultHandler.get());
        } catch (CoreTokenException e) {
            debug.error("Unable to submit reaper task", e);
        }
    }

    /**
     * The size limit caps how many tokens one run can return, and only the id, type and expiry
     * date are fetched for each match.
     */
    private TokenFilter getTokenFilter(long timestamp, boolean excludeTtl, int maxResults) {
        QueryFilter<CoreTokenField> queryFilter = getQueryFilter(timestamp, excludeTtl);
        return new TokenFilterBuilder()
                .withQuery(queryFilter)
                .withSizeLimit(maxResults)
                .returnAttribute(CoreTokenField.TOKEN_ID)
                .returnAttribute(CoreTokenField.TOKEN_TYPE)
                .returnAttribute(CoreTokenField.EXPIRY_DATE)
                .build();
    }

    private QueryFilter<CoreTokenField> getQueryFilter(long timestamp, boolean excludeTtl) {
        Calendar comparisonTime = Time.getCalendarInstance();
        comparisonTime.setTimeInMillis(timestamp);

        // Uses less-than-or-equal, so a token whose expiry equals the cutoff exactly is included.
        QueryFilter<CoreTokenField> queryFilter =
                QueryFilter.lessThanOrEqualTo(CoreTokenField.EXPIRY_DATE, comparisonTime);

        // With TTL support on, the expiry condition is combined with the shared filter, so tokens
        // that carry a TTL date are left out of the search.
        if (excludeTtl) {
            return QueryFilter.and(EXCLUDE_TTL_FILTER, queryFilter);
        }

        return queryFilter;
    }

    private static QueryFilter<CoreTokenField> getExcludesTtlTokensFilter() {
        return QueryFilter.equalTo(CoreTokenField.TTL_DATE, null);
    }

}
