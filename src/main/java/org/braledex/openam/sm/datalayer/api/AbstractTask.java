package org.braledex.openam.sm.datalayer.api;

import java.util.Optional;

import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.openam.utils.Time;

/**
 * Base processTask implementation configured with a {@link ResultHandler} and {@link TaskMonitor}.
 * @param <T> The type of the result of the task.
 */
public abstract class AbstractTask<T> implements Task {

    /**
     * The handler to pass the results+error to.
     */
    protected final ResultHandler<T, ?> handler;
    private final TaskMonitor taskMonitor;
    private final TaskType taskType;

    /**
     * Set once an error has been processed and never cleared, so the task does at most one more
     * round of work after an error.
     */
    private boolean isError = false;

    /**
     * Constructs a new AbstractTask.
     *
     * @param handler the result handler.
     * @param taskMonitor the task monitor.
     * @param taskType the task type.
     */
    public AbstractTask(ResultHandler<T, ?> handler, TaskMonitor taskMonitor, TaskType taskType) {
        this.handler = handler;
        this.taskMonitor = taskMonitor;
        this.taskType = taskType;
    }

    /**
     * Processes the error by placing it on the results handler.
     * @param error the error to be processed and placed on the handler.
     */
    @Override
    public void processError(DataLayerException error) {
        // The flag is set before the handler is called, so execute already skips the task if the
        // handler throws or re-submits it.
        isError = true;
        handler.processError(error);
    }

    @Override
    public void execute(TokenStorageAdapter adapter) throws DataLayerException {
        if (isError) {
            // Skip the task once an error has been processed for it.
            return;
        }
        // All three outcomes measure time from this single start point. Example: start 1000, end
        // 1250 gives 250 ms.
        long startTimeMillis = Time.currentTimeMillis();
        try {
            // An empty Optional means the task has no token type, and it is counted only by task
            // type.
            TokenType tokenType = performTask(adapter).orElse(null);
            long executionTimeMillis = Time.currentTimeMillis() - startTimeMillis;
            if (tokenType == null) {
                taskMonitor.recordTaskSuccess(taskType, executionTimeMillis);
            } else {
                taskMonitor.recordTaskSuccess(tokenType, taskType, executionTimeMillis);
            }
        } catch (DataLayerException e) {
            long executionTimeMillis = Time.currentTimeMillis() - startTimeMillis;
            taskMonitor.recordTaskFailure(taskType, executionTimeMillis);
            // A data layer error reaches the handler as well as the caller, and later execute
            // calls then do nothing.
            processError(e);
            throw e;
        } catch (Throwable e) {
            // Other throwables are counted as failures but not passed to the handler, so isError
            // stays false.
            long executionTimeMillis = Time.currentTimeMillis() - startTimeMillis;
            taskMonitor.recordTaskFailure(taskType, executionTimeMillis);
            throw e;
        }
    }

    /**
     * Performs this task with the supplied token storage adapter.
     *
     * @param adapter the token storage adapter.
     * @return Optional containing type of the token that the task was executed for iff the task was executed
     * for a particular token type.
     * @throws DataLayerException if an error occurs during processing.
     */
    public abstract Optional<TokenType> performTask(TokenStorageAdapter adapter) throws DataLayerException;
}
