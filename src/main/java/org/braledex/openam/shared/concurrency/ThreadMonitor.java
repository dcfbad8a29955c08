package org.braledex.openam.shared.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks on scheduled services so that a failing run does not end the schedule.
 */
public class ThreadMonitor {

    private static final Logger debug = LoggerFactory.getLogger(ThreadMonitor.class);

    /**
     * Runs the task at a fixed rate on the service until the service is shut down. A run that throws is logged,
     * and the next runs go on (a plain schedule would stop at the first failure).
     *
     * @param service the scheduled service.
     * @param runnable the task.
     * @param initialDelay the delay before the first run.
     * @param period the time between the starts of two runs.
     * @param unit the unit of the delay and the period.
     */
    public void watchScheduledThread(ScheduledExecutorService service, Runnable runnable, long initialDelay,
            long period, TimeUnit unit) {
        // Runs never overlap; a run longer than the period delays the next start.
        service.scheduleAtFixedRate(() -> {
            // The catch keeps the schedule alive, because a run that throws out of
            // scheduleAtFixedRate stops all later runs.
            try {
                runnable.run();
            } catch (RuntimeException e) {
                debug.error("Scheduled task {} failed; it runs again at its next period", runnable, e);
            }
        }, initialDelay, period, unit);
    }
}
