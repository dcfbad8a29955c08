package org.braledex.openam.sm;

import com.sun.identity.sm.SMSObjectListener;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Watches the configuration directory and tells a listener of the entries whose files change.
 */
public interface FileEventManager {

    /**
     * Starts watching the directory and everything below it.
     *
     * @param directory the configuration directory.
     * @throws IOException when the directory cannot be watched.
     * @throws InvalidStateException when this manager was already started.
     */
    void start(Path directory) throws IOException, InvalidStateException;

    /**
     * Sets the listener told of changed entries.
     *
     * @param listener the listener.
     */
    void setCallbackHandler(SMSObjectListener listener);

    /**
     * Removes the listener.
     */
    void unsetCallbackHandler();

    /**
     * Thrown when a manager is started twice.
     */
    class InvalidStateException extends Exception {

        /**
         * Checked, and declared by start, so every caller must handle a second start.
         */
        public InvalidStateException(String message) {
            super(message);
        }
    }
}
