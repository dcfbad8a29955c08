package org.braledex.am.cts.api;

/**
 * Receives the outcome of an asynchronous data-layer operation: its results, or its error.
 *
 * @param <R> the type of the results.
 * @param <E> the type of error the handler reports.
 */
public interface ResultHandler<R, E> {

    /**
     * Receives the results of the operation.
     *
     * @param result the results.
     */
    void processResults(R result);

    /**
     * Receives the error that ended the operation.
     *
     * @param error the error.
     */
    void processError(Exception error);
}
