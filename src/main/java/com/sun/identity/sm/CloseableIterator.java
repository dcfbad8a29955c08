package com.sun.identity.sm;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator over search results that holds resources until it is closed.
 *
 * @param <T> the element type.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {
}
