package org.braledex.openam.sm.datalayer.api;

import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.TokenStorageAdapter;

/**
 * Defines the interface for executing a storage operation against a token storage implementation.
 */
public interface Task {

    /**
     * Processes this task with the supplied token storage adapter.
     *
     * @param adapter the token storage adapter.
     * @throws DataLayerException if an error occurs during processing.
     */
    void execute(TokenStorageAdapter adapter) throws DataLayerException;

    /**
     * Used to propagate error conditions back to the result handler.
     * @param error The occurred error.
     */
    void processError(DataLayerException error);
}
