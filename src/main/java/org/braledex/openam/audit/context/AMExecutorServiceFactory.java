package org.braledex.openam.audit.context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Creates the server's executor services, on daemon threads named after the service.
 */
public class AMExecutorServiceFactory {

    /**
     * Creates a scheduled executor service.
     *
     * @param poolSize the number of threads.
     * @param threadNamePrefix the name its threads start with.
     * @return the service; the caller shuts it down.
     */
    public ScheduledExecutorService createScheduledService(int poolSize, String threadNamePrefix) {
        // With prefix "reaper" the threads are named reaper-0, reaper-1 and so on; a % in the
        // prefix is read as a format specifier. Daemon threads never keep the JVM from exiting.
        return Executors.newScheduledThreadPool(poolSize,
                new ThreadFactoryBuilder().setNameFormat(threadNamePrefix + "-%d").setDaemon(true).build());
    }
}
