package org.braledex.openam.sm.datalayer.impl;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.openam.audit.context.AMExecutorServiceFactory;
import org.braledex.openam.sm.datalayer.api.Task;
import org.braledex.openam.sm.datalayer.api.TaskExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks one after another, in the order they come, on one thread and the token storage adapter; so the
 * tasks of any one token keep their order.
 */
@Singleton
public class SingleQueueTaskExecutor implements TaskExecutor {

    private static final Logger debug = LoggerFactory.getLogger(SingleQueueTaskExecutor.class);

    private final TokenStorageAdapter adapter;
    private final AMExecutorServiceFactory executorServiceFactory;
    /**
     * This is null until start. It is read and set only under this object's monitor, in execute
     * and start.
     */
    private ExecutorService executor;

    /**
     * Constructs the executor.
     *
     * @param adapter the storage the tasks run on.
     * @param executorServiceFactory creates the thread.
     */
    @Inject
    public SingleQueueTaskExecutor(TokenStorageAdapter adapter, AMExecutorServiceFactory executorServiceFactory) {
        this.adapter = adapter;
        this.executorServiceFactory = executorServiceFactory;
    }

    @Override
    public synchronized void execute(String tokenId, Task task) throws DataLayerException {
        // A task given before start is refused, not queued.
        if (executor == null) {
            throw new DataLayerException("The task executor is not started");
        }
        // This hands the task over and returns. Its outcome reaches the task's own handler, never
        // the caller of execute.
        executor.execute(() -> run(task));
    }

    @Override
    public synchronized void start() {
        if (executor == null) {
            // One thread means tasks never overlap and run in the order given. Calling start again
            // keeps the existing executor.
            executor = executorServiceFactory.createScheduledService(1, "CTSTaskExecutor");
        }
    }

    /**
     * A data-layer error has already reached the task's handler; any other failure is handed to it here.
     */
    private void run(Task task) {
        try {
            task.execute(adapter);
        } catch (DataLayerException e) {
            debug.debug("Task failed", e);
        } catch (RuntimeException e) {
            // The failure is wrapped so the handler always gets a DataLayerException; without this
            // it would not learn of the failure.
            debug.error("Task failed", e);
            task.processError(new DataLayerException("Task failed", e));
        }
    }
}
