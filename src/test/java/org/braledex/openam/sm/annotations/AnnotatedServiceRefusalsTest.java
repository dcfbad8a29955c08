/*
 * Checks that the annotated service factory refuses malformed configuration interfaces with an
 * IllegalArgumentException whose message names both the offending type and the broken rule. Each
 * nested interface breaks one rule. invalid() pairs each interface with a fragment of the expected
 * message, and refusesInvalidInterfaces runs every pair through factory.create. A separate test
 * covers passing an explicit @Config for a type that already carries one. Each test fetches the
 * factory from the program-wide injector.
 */
package org.braledex.openam.sm.annotations;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Stream;

import org.braledex.am.config.ChoiceValues;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class AnnotatedServiceRefusalsTest {

    public abstract static class AbstractChoices implements ChoiceValues { }

    public interface NoAnnotation { }

    @Config
    public interface NonDefault {
        String plain();
    }

    @Config
    public interface SameOrder {
        @Attribute(order = 1) default String a() { return "a"; }
        @Attribute(order = 1) default String b() { return "b"; }
    }

    @Config
    public interface BadSubConfig {
        /**
         * A Set is used where a sub-config container is expected, so the expected message names
         * the method 'sub' itself rather than anything about its element type.
         */
        @SubConfig Set<String> sub();
    }

    @Config
    public interface BadSubConfigType {
        /**
         * Singleton is an accepted container, but its element type NonDefault is then checked in
         * turn, so the expected refusal is NonDefault's own 'plain' method.
         */
        @SubConfig Singleton<NonDefault> sub();
    }

    @Config
    public interface AbstractChoice {
        /**
         * Implementing ChoiceValues is not enough: an abstract class gets the same "invalid
         * choiceValuesClass" refusal as String, which does not implement it at all.
         */
        @Attribute(choiceValuesClass = AbstractChoices.class) default String a() { return "a"; }
    }

    @Config
    public interface NotChoices {
        @Attribute(choiceValuesClass = String.class) default String a() { return "a"; }
    }

    @Config
    public interface NullDefault {
        @Attribute default String a() { return null; }
    }

    @Config
    public interface CallsAbstract {
        /**
         * The default a() depends on the abstract b(), which the expected "not allowed to call a
         * non-default method" message forbids.
         */
        @Attribute default String a() { return b(); }
        @Attribute String b();
    }

    static Stream<Arguments> invalid() {
        return Stream.of(
                Arguments.of(NoAnnotation.class, "must be annotated with @Config or @IdRepoConfig"),
                Arguments.of(NonDefault.class, "Method 'plain' must be either default"),
                Arguments.of(SameOrder.class, "share the same order"),
                Arguments.of(BadSubConfig.class, "Method 'sub' annotated with"),
                Arguments.of(BadSubConfigType.class, "Method 'plain' must be either default"),
                Arguments.of(AbstractChoice.class, "invalid choiceValuesClass"),
                Arguments.of(NotChoices.class, "invalid choiceValuesClass"),
                Arguments.of(NullDefault.class, "must not return null"),
                Arguments.of(CallsAbstract.class, "not allowed to call a non-default method"));
    }

    @ParameterizedTest
    @MethodSource("invalid")
    void refusesInvalidInterfaces(Class<?> type, String reason) {
        AnnotatedServiceFactory factory = InjectorHolder.getInstance(AnnotatedServiceFactory.class);
        String message = assertThrows(IllegalArgumentException.class, () -> factory.create(type)).getMessage();
        // The type name ties the message to the interface under test, and the fragment ties it to
        // the rule. Passing the message as the failure text shows what was actually thrown when
        // the check fails.
        assertTrue(message.contains(type.getName()) && message.contains(reason), message);
    }

    @Test
    void refusesConfigOnTypeGivenAConfig() {
        AnnotatedServiceFactory factory = InjectorHolder.getInstance(AnnotatedServiceFactory.class);
        // SameOrder also has a duplicate order, but the expected message is the annotation clash
        // caused by supplying NonDefault's @Config for a type that already has one.
        String message = assertThrows(IllegalArgumentException.class, () -> factory.create(SameOrder.class,
                NonDefault.class.getAnnotation(Config.class))).getMessage();
        assertTrue(message.contains(SameOrder.class.getName()) && message.contains("must not be annotated"));
    }
}
