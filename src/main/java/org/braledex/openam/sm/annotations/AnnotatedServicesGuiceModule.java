package org.braledex.openam.sm.annotations;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.braledex.openam.sm.annotations.adapters.BooleanTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.CollectionTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.EnumTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.NumberTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.StringTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.TypeAdapter;
import org.braledex.openam.sm.annotations.validators.CompositeValidator;
import org.braledex.openam.sm.annotations.validators.Validator;

/**
 * Guice bindings of the annotated services: the type adapters and the interface validator.
 */
public class AnnotatedServicesGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Validator.class).to(CompositeValidator.class);
    }

    /**
     * Every type adapter, in a fixed order, since the factory takes the first applicable one.
     */
    @Provides
    @Singleton
    @Named("AllAdapters")
    Set<TypeAdapter<?>> allAdapters(StringTypeAdapter strings, NumberTypeAdapter numbers, BooleanTypeAdapter booleans,
            EnumTypeAdapter enums, CollectionTypeAdapter collections) {
        // ImmutableSet keeps insertion order, so iteration runs strings, numbers, booleans, enums,
        // collections. Reordering these arguments changes which adapter wins when several apply.
        return ImmutableSet.of(strings, numbers, booleans, enums, collections);
    }
}
