package org.braledex.openam.sm.datalayer.api;

import java.io.Closeable;

import org.braledex.am.cts.api.DataLayerException;
import org.braledex.util.promise.Promise;

/**
 * ConnectionFactory interface.
 * @param <T> The type of the connection.
 */
public interface ConnectionFactory<T> extends Closeable {

    /**
     * Create a promise to get a connection.
     * @return A promise that will either be fulfilled with a valid connection or an error.
     */
    Promise<T, DataLayerException> createAsync();

    /**
     * Create a connection synchronously.
     * @return A connection.
     * @throws DataLayerException If the connection was not fulfilled.
     */
    T create() throws DataLayerException;

    /**
     * Close the connection factory.
     */
    @Override
    void close();

    /**
     * A function that will check if a connection is valid.
     * @param connection The connection to check.
     * @return True if it is valid.
     */
    boolean isValid(T connection);
}
