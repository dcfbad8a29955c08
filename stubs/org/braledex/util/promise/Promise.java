/*
 * Stand-in for the maker's utility library (no registry serves it): the result of an asynchronous operation,
 * handed to java.util.concurrent.CompletableFuture.
 */
package org.braledex.util.promise;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.braledex.util.Function;

/**
 * A value of type {@code V} that will be available later, or an error of type {@code E}.
 *
 * @param <V> the value type.
 * @param <E> the error type.
 */
public final class Promise<V, E extends Exception> {

    private final CompletableFuture<V> future;

    private Promise(CompletableFuture<V> future) {
        this.future = future;
    }

    /** A promise that the given future completes; a future failing with {@code E} fails the promise. */
    public static <V, E extends Exception> Promise<V, E> of(CompletableFuture<V> future) {
        return new Promise<>(future);
    }

    public static <V, E extends Exception> Promise<V, E> failed(E error) {
        return new Promise<>(CompletableFuture.failedFuture(error));
    }

    /**
     * Gives a promise of what {@code onResult} makes of the value, or of what {@code onError} makes of the error;
     * an exception thrown by either fails the new promise.
     */
    @SuppressWarnings("unchecked")
    public <R> Promise<R, E> then(Function<? super V, ? extends R, E> onResult,
            Function<? super E, ? extends R, E> onError) {
        return new Promise<>(future.handle((value, failure) -> {
            try {
                return failure == null ? onResult.apply(value) : onError.apply((E) unwrap(failure));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }));
    }

    /** Waits for the value, throwing the error when the promise fails. */
    @SuppressWarnings("unchecked")
    public V getOrThrow() throws E, InterruptedException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = unwrap(e);
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw (E) cause;
        }
    }

    private static Throwable unwrap(Throwable failure) {
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }
}
