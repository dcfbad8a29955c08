/*
 * Stand-in for the maker's monitoring library (no registry serves it): a gauge, handed to Micrometer's Gauge.
 */
package org.braledex.monitoring.api.instrument;

import java.util.function.ToDoubleFunction;

/**
 * A meter that reads a value from an object whenever it is observed.
 */
public final class Gauge {

    private Gauge() {
    }

    public static <T> Builder<T> builder(String name, T object, ToDoubleFunction<T> function) {
        return new Builder<>(io.micrometer.core.instrument.Gauge.builder(name, object, function));
    }

    /**
     * Describes a gauge before it is registered.
     *
     * @param <T> the type of the observed object.
     */
    public static final class Builder<T> {

        private final io.micrometer.core.instrument.Gauge.Builder<T> builder;

        private Builder(io.micrometer.core.instrument.Gauge.Builder<T> builder) {
            this.builder = builder;
        }

        public Builder<T> description(String description) {
            builder.description(description);
            return this;
        }

        public void register(MeterRegistry registry) {
            builder.register(registry);
        }
    }
}
