package org.braledex.openam.cts.reaper;

import org.braledex.guice.core.InjectorHolder;

/**
 * Starts the program's {@link TokenReaper}: its cache and search reapers, and their restart when the settings
 * change.
 */
public final class TokenReaperStarter {

    /**
     * Guarded by the class lock that start holds.
     */
    private static boolean started;

    private TokenReaperStarter() {
    }

    /**
     * Starts the token reaper; later calls do nothing.
     */
    public static synchronized void start() {
        if (!started) {
            InjectorHolder.getInstance(TokenReaper.class).start();
            // The flag is set only after start returns, so if start throws, a later call tries
            // again.
            started = true;
        }
    }
}
