package org.braledex.openam.core.sms;

import org.braledex.guice.core.InjectorHolder;

/**
 * Gives the program's {@link DefaultConfigService} to code outside the injector.
 */
public final class DefaultConfigServiceHolder {

    private DefaultConfigServiceHolder() {
    }

    public static DefaultConfigService get() {
        // Asked of the injector on every call; the @Singleton scope makes it one shared instance.
        return InjectorHolder.getInstance(DefaultConfigService.class);
    }
}
