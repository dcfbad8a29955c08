/*
 * Stand-in for the maker's Guice glue library (no registry serves it): holds the one injector of the program,
 * built by Guice from every module that java.util.ServiceLoader finds under
 * META-INF/services/com.google.inject.Module.
 */
package org.braledex.guice.core;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * Gives instances from the program's injector, built on first use.
 */
public final class InjectorHolder {

    private static volatile Injector injector;

    private InjectorHolder() {
    }

    public static <T> T getInstance(Class<T> type) {
        return getInjector().getInstance(type);
    }

    private static Injector getInjector() {
        if (injector == null) {
            synchronized (InjectorHolder.class) {
                if (injector == null) {
                    List<Module> modules = new ArrayList<>();
                    ServiceLoader.load(Module.class).forEach(modules::add);
                    injector = Guice.createInjector(modules);
                }
            }
        }
        return injector;
    }
}
