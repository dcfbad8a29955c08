package org.braledex.openam.sm.datalayer.api;

import java.util.function.Supplier;

import org.braledex.am.cts.api.tokens.TokenType;

/**
 * Default do nothing implementation of a task monitor.
 */
public class NoOpTaskMonitor implements TaskMonitor {
    /**
     * Every method is empty, so tasks can run without null checks when metrics are not wanted.
     */
    @Override
    public void recordTaskSuccess(TaskType taskType, long executionTimeMillis) {
        // do nothing
    }

    @Override
    public void recordTaskSuccess(TokenType type, TaskType taskType, long executionTimeMillis) {
        // do nothing
    }

    @Override
    public void recordTaskFailure(TaskType taskType, long executionTimeMillis) {
        // do nothing
    }

    /**
     * The gauge is not kept, so queue size is never read.
     */
    @Override
    public void registerQueueSizeGauge(Supplier<Double> gauge) {
        // do nothing
    }

    @Override
    public void recordTaskQueueingTime(long queuingTimeMillis) {
        // do nothing
    }
}
