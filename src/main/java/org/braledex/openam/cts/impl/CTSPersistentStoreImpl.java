/*
 * Turns each store operation into a task and hands it to the injected executor, which later runs
 * the task against a storage adapter. Results reach the caller's handler from inside the task
 * rather than as a return value, so the public methods return before the work is done. The
 * constructor starts the executor, so it is running before any operation can be submitted. Only a
 * failure to submit reaches the caller as a thrown CoreTokenException.
 */
package org.braledex.openam.cts.impl;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.ResultHandler;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.openam.sm.datalayer.api.AbstractTask;
import org.braledex.openam.sm.datalayer.api.Task;
import org.braledex.openam.sm.datalayer.api.TaskExecutor;
import org.braledex.openam.sm.datalayer.api.TaskMonitor;
import org.braledex.openam.sm.datalayer.api.TaskType;
import org.braledex.util.Options;

/**
 * The core token store: each operation is a task, run through the {@link TaskExecutor} on its token storage, and
 * recorded by the {@link TaskMonitor}.
 */
@Singleton
public class CTSPersistentStoreImpl implements CTSPersistentStore {

    private final TaskExecutor taskExecutor;
    private final TaskMonitor taskMonitor;

    /**
     * Constructs the store and starts its executor.
     *
     * @param taskExecutor runs the tasks.
     * @param taskMonitor records the tasks.
     * @throws DataLayerException when the executor cannot be started.
     */
    @Inject
    public CTSPersistentStoreImpl(TaskExecutor taskExecutor, TaskMonitor taskMonitor) throws DataLayerException {
        this.taskExecutor = taskExecutor;
        this.taskMonitor = taskMonitor;
        // Starting at injection time means an executor that cannot start stops the store from
        // being built, instead of failing its first request.
        taskExecutor.start();
    }

    @Override
    public void attributeQueryAsync(TokenFilter tokenFilter, Options options,
            ResultHandler<Collection<PartialToken>, CoreTokenException> handler) throws CoreTokenException {
        // A query concerns no single token, so it is submitted with a null token id where a delete
        // passes its id.
        execute(null, new AbstractTask<Collection<PartialToken>>(handler, taskMonitor, TaskType.PARTIAL_QUERY) {
            @Override
            public Optional<TokenType> performTask(TokenStorageAdapter adapter) throws DataLayerException {
                // The query's results go straight to the handler; the empty Optional reports no
                // token type.
                handler.processResults(adapter.partialQuery(tokenFilter));
                return Optional.empty();
            }
        });
    }

    @Override
    public void deleteAsync(String tokenId, ResultHandler<String, CoreTokenException> handler)
            throws CoreTokenException {
        execute(tokenId, new AbstractTask<String>(handler, taskMonitor, TaskType.DELETE) {
            @Override
            public Optional<TokenType> performTask(TokenStorageAdapter adapter) throws DataLayerException {
                adapter.delete(tokenId);
                // The handler is told only after the delete returns, so a delete that throws never
                // reaches processResults.
                handler.processResults(tokenId);
                return Optional.empty();
            }
        });
    }

    private void execute(String tokenId, Task task) throws CoreTokenException {
        try {
            taskExecutor.execute(tokenId, task);
        } catch (DataLayerException e) {
            // Only submission failures are converted here; failures while the task runs surface
            // later, not from this call.
            throw new CoreTokenException("Unable to submit the task", e);
        }
    }
}
