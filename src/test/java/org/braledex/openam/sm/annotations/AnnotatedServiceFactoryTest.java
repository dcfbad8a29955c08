/*
 * Checks how AnnotatedServiceFactory turns annotated interfaces into AnnotatedService models. It
 * looks at the service fields taken from Config, the attributes built from methods annotated with
 * Attribute, their default values as strings, validators, types and choice values, and the
 * subconfigs and nested Config sub-services. It also checks the defaults used when a type without
 * an annotation is given a Config, or when it is an IdRepoConfig. Sub-services take the name and
 * version of the Config their enclosing type is built with.
 */
package org.braledex.openam.sm.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.RequiredValueValidator;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.am.config.ChoiceValues;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.IdRepoConfig;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.ServiceConfigValidator;
import org.braledex.openam.sm.annotations.adapters.AttributeSchemaBuilder;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.annotations.adapters.NumberRange;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.junit.jupiter.api.Test;

class AnnotatedServiceFactoryTest {

    public enum Colour { RED, BLUE }

    public static class Colours implements ChoiceValues { }

    public static class CheckAll implements ServiceConfigValidator { }

    /**
     * Fills in every Config field, so each service getter has a non-default value to check.
     */
    @Config(name = "full", resourceName = "fulls", version = "2.0", i18nFile = "i18n/full", descriptionKey = "d",
            scope = Config.Scope.SERVICE, validator = CheckAll.class)
    public interface Full {
        @Attribute(order = 1, requiredValue = true, minLength = 3, validators = CheckAll.class)
        @ExampleValue("ex")
        default String text() { return "hello"; }

        /**
         * The Attribute name "count" replaces the method name "number" as the attribute name,
         * while methodName keeps "number".
         */
        @Attribute(order = 2, name = "count", resourceName = "cnt", i18nKey = "k")
        @NumberRange(rangeStart = 1, rangeEnd = 9)
        default int number() { return 5; }

        @Attribute(order = 3) default boolean on() { return true; }

        @Attribute(order = 4, choiceValuesClass = Colours.class) default Colour colour() { return Colour.RED; }

        @Attribute(order = 5) default Set<Colour> colours() { return EnumSet.of(Colour.BLUE, Colour.RED); }

        /**
         * A list keeps its order, so the defaults are "3","1" rather than sorted, and its UI type
         * is ORDERED_LIST.
         */
        @Attribute(order = 6) default List<Long> longs() { return List.of(3L, 1L); }

        /**
         * Has no order and no default, yet it is still an attribute, with an empty default set.
         */
        @Attribute Set<String> bare();

        @Id String id();

        default String shout() { return text() + "!"; }

        @SubConfig Singleton<Child> single();

        @SubConfig(name = "items") Multiple<Child> many();

        interface Child {
            @Attribute(order = 1) default double ratio() { return 0.5; }
        }

        /**
         * A nested Config type becomes a sub-service that takes the outer service's name "full"
         * and version "2.0".
         */
        @Config(scope = Config.Scope.REALM, collection = true)
        interface Part {
            @Attribute default String x() { return "x"; }
        }
    }

    public interface Unannotated {
        @Attribute default String y() { return "y"; }
    }

    public interface Holder {
        @Config(scope = Config.Scope.REALM)
        interface Inner { }
    }

    /**
     * An id-repo type is a collection with no scope, no validator and version "1.0", named after
     * the class by default.
     */
    @IdRepoConfig
    public interface Repo {
        @Attribute default String host() { return "h"; }
    }

    @Test
    void describesAnAnnotatedService() {
        AnnotatedServiceFactory factory = InjectorHolder.getInstance(AnnotatedServiceFactory.class);
        AnnotatedService<Full> service = factory.create(Full.class);
        assertEquals(List.of("full", "fulls", "2.0", "i18n/full", "d"), List.of(service.getName(),
                service.getResourceName(), service.getVersion(), service.getI18nFileName(),
                service.getDescriptionKey()));
        assertEquals(Optional.of(CheckAll.class), service.getValidator());
        assertTrue(service.isService());

        Map<String, AnnotatedAttribute> attrs = service.getAttributes().stream()
                .collect(Collectors.toMap(a -> a.attributeName, a -> a));
        // Attributes come back sorted by attribute name, not by their order values: text is order
        // 1 but comes last.
        assertEquals(List.of("bare", "colour", "colours", "count", "longs", "on", "text"),
                service.getAttributes().stream().map(a -> a.attributeName).collect(Collectors.toList()));
        assertEquals(Set.of("hello"), attrs.get("text").defaultValues);
        assertEquals(Set.of("5"), attrs.get("count").defaultValues);
        assertEquals(Set.of("true"), attrs.get("on").defaultValues);
        assertEquals(Set.of("RED"), attrs.get("colour").defaultValues);
        assertEquals(Set.of("RED", "BLUE"), attrs.get("colours").defaultValues);
        assertEquals(List.of("3", "1"), List.copyOf(attrs.get("longs").defaultValues));
        assertEquals(Set.of(), attrs.get("bare").defaultValues);
        AnnotatedAttribute text = attrs.get("text");
        assertEquals(Set.of(CheckAll.class, RequiredValueValidator.class), text.validators);
        assertEquals(List.of(3, "ex"), List.of(text.minLength, text.exampleValue));
        AnnotatedAttribute count = attrs.get("count");
        assertEquals(List.of("number", "cnt", "k"), List.of(count.methodName, count.resourceName, count.i18nKey));
        assertEquals(List.of(1, 9), List.of(count.numberRange.orElseThrow().getFirst(),
                count.numberRange.orElseThrow().getSecond()));
        assertEquals(Colours.class, attrs.get("colour").choiceValues);
        assertEquals(AttributeType.MULTIPLE_CHOICE, attrs.get("colours").getType());
        assertEquals(Optional.of(UiType.ORDERED_LIST), attrs.get("longs").getUiType());
        // Augmenting the schema for the enum attribute colour fills its choice values with the
        // Colour constants RED and BLUE.
        AttributeSchemaBuilder schema = new AttributeSchemaBuilder();
        attrs.get("colour").augmentAttributeSchema(schema);
        assertEquals(Set.of("RED", "BLUE"), schema.getChoiceValues().keySet());
        // Converting back from the stored strings gives typed Long values in the same order, 3
        // then 1.
        assertEquals(List.of(3L, 1L), attrs.get("longs").convertFromString(Optional.empty(), new LinkedHashSet<>(List.of("3", "1"))).get());

        List<AnnotatedSubConfig> subConfigs = service.getSubConfigs();
        assertEquals(List.of("items", "single"), subConfigs.stream().map(AnnotatedSubConfig::getName)
                .collect(Collectors.toList()));
        assertTrue(subConfigs.get(0).isCollection());
        assertFalse(subConfigs.get(1).isCollection());
        // Index 1 is single after the name sort, and its Child default 0.5 is kept as the string
        // "0.5".
        assertEquals(Set.of("0.5"), subConfigs.get(1).getAttributes().get(0).defaultValues);

        AnnotatedService<?> part = service.getSubServices().get(0);
        assertEquals(List.of(Full.Part.class, "full", "2.0"), List.of(part.getType(), part.getName(),
                part.getVersion()));
        assertTrue(part.isRealm() && part.isCollection() && !part.isService());

        AnnotatedService<Unannotated> given = factory.create(Unannotated.class, Full.Part.class.getAnnotation(
                Config.class));
        assertEquals(List.of("Unannotated", "Unannotated", "1.0", Unannotated.class.getName()), List.of(
                given.getName(), given.getResourceName(), given.getVersion(), given.getI18nFileName()));
        assertTrue(given.isRealm() && given.isCollection());

        AnnotatedService<Repo> repo = factory.create(Repo.class);
        assertEquals(List.of("Repo", "1.0"), List.of(repo.getName(), repo.getVersion()));
        assertTrue(repo.isCollection());
        assertFalse(repo.isGlobal() || repo.isRealm() || repo.isIdentity() || repo.isService());
        assertEquals(Optional.empty(), repo.getValidator());
        assertNull(repo.getServiceAnnotation().scope());
        assertEquals(Set.of("h"), repo.getAttributes().get(0).defaultValues);
    }

    @Test
    void combinesSubServicesWithTheGivenConfig() {
        AnnotatedService<?> inner = InjectorHolder.getInstance(AnnotatedServiceFactory.class)
                .create(Holder.class, Full.class.getAnnotation(Config.class)).getSubServices().get(0);
        assertEquals(List.of(Holder.Inner.class, "full", "2.0"), List.of(inner.getType(), inner.getName(),
                inner.getVersion()));
        assertTrue(inner.isRealm());
    }
}
