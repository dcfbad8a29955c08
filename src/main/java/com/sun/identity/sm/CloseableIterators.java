package com.sun.identity.sm;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Makes {@link CloseableIterator}s.
 */
public final class CloseableIterators {

    private CloseableIterators() {
    }

    /**
     * Wraps an iterator; closing the result closes the iterator when it is {@link Closeable}.
     *
     * @param iterator the iterator.
     * @param <T> the element type.
     * @return the closeable iterator.
     */
    public static <T> CloseableIterator<T> wrap(Iterator<T> iterator) {
        // remove is not overridden, so it throws UnsupportedOperationException, as Iterator's
        // default does.
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void close() throws IOException {
                // For an iterator that is not Closeable, close does nothing.
                if (iterator instanceof Closeable) {
                    ((Closeable) iterator).close();
                }
            }
        };
    }
}
