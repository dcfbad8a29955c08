package org.braledex.openam.sm.file;

/**
 * An exception that wraps any exceptions encountered reading from or writing to the file system
 * when using file based config.
 */
public class SmsFileSystemException extends RuntimeException {

    /**
     * Unchecked, so file-system failures pass through callers that declare no checked exceptions.
     */
    public SmsFileSystemException(String message, Exception cause) {
        super(message, cause);
    }

}
