package org.braledex.openam.sm.datalayer.api;

import org.braledex.am.cts.api.DataLayerException;

/**
 * Interface method for returning queue properties.
 */
public interface QueueConfiguration {
    /**
     * Returns the number of milliseconds that we should block waiting to insert a token onto the queue.
     *
     * @return an integer in milliseconds
     */
    int getQueueTimeout();

    /**
     * Returns the number of tokens that should be permitted in a queue at any one time.
     *
     * @return the number of tokens to be allowed in the queue
     */
    int getQueueSize();

    /**
     * Returns the number of processor threads to use for processing the queue.
     *
     * @return the number of threads
     * @throws DataLayerException if an error occurs.
     */
    int getProcessors() throws DataLayerException;
}
