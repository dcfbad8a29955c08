package org.braledex.openam.sm.datalayer.api;

import org.braledex.am.cts.api.DataLayerException;

/**
 * Interface used for queuing tasks.
 */
public interface TaskExecutor {

    /**
     * Executes a token task.
     *
     * @param tokenId the ID of the token the task applies to.
     * @param task the Task to execute.
     * @throws DataLayerException if an error occurs.
     */
    void execute(String tokenId, Task task) throws DataLayerException;


    /**
     * Starts the underlying token executors.
     *
     * @throws DataLayerException if the executors cannot be started.
     */
    void start() throws DataLayerException;
}
