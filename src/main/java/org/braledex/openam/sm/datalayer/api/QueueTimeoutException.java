package org.braledex.openam.sm.datalayer.api;

import java.text.MessageFormat;

import org.braledex.am.cts.api.DataLayerException;

/**
 * Signifies that attempting to submit to the queue has timed out.
 */
public class QueueTimeoutException extends DataLayerException {

    /**
     * Constructs a new QueueTimeoutException from a Task.
     * @param task the Task that timed out.
     */
    public QueueTimeoutException(Task task) {
        // The task's toString result becomes part of the message.
        super(MessageFormat.format("Timed out whilst waiting on queue.\nTask: {0}", task));
    }

    /**
     * Constructs a new QueueTimeoutException from a Task and an specific error cause.
     * @param task the Task that timed out.
     * @param error the specific reason for the timeout.
     */
    public QueueTimeoutException(Task task, InterruptedException error) {
        // Keeps the InterruptedException as the cause to tell an interrupt apart from a plain
        // timeout.
        super(MessageFormat.format("Interrupted whilst waiting on queue.\nTask: {0}", task), error);
    }
}
