package org.braledex.openam.sm.datalayer.api;

import java.util.function.Supplier;

import org.braledex.am.cts.api.tokens.TokenType;

/**
 * Records metrics for the execution of {@link Task}s.
 */
public interface TaskMonitor {

    /**
     * Records the number of task issued by a given task type and execution time.
     *
     * @param taskType the task type of the successful {@link Task}.
     * @param executionTimeMillis the number of milliseconds it took to perform the task.
     */
    void recordTaskSuccess(TaskType taskType, long executionTimeMillis);

    /**
     * Records the number of successful tasks associated with a particular token type. This can be used in addition to
     * calls to the {@link #recordTaskSuccess(TaskType, long)} method.
     *
     * @param type the token type.
     * @param taskType the task type.
     * @param executionTimeMillis the number of milliseconds it took to perform the task.
     */
    void recordTaskSuccess(TokenType type, TaskType taskType, long executionTimeMillis);

    /**
     * Records the number of failed tasks by a given task type and execution time.
     *
     * @param taskType the task type of the failed {@link Task}.
     * @param executionTimeMillis the number of milliseconds it took before the failure occurred.
     */
    void recordTaskFailure(TaskType taskType, long executionTimeMillis);

    /**
     * Allows a gauge to be provided to report on the size of the queue.
     *
     * @param gauge the {@link Supplier} from which the queue size can be retrieved.
     */
    void registerQueueSizeGauge(Supplier<Double> gauge);

    /**
     * Measures the length of time a {@link Task} has spent waiting on the queue.
     *
     * @param queuingTimeMillis measurement in milliseconds
     */
    void recordTaskQueueingTime(long queuingTimeMillis);
}
