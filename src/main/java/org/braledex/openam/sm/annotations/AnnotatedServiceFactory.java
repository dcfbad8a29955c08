package org.braledex.openam.sm.annotations;

import com.google.inject.Injector;
import com.sun.identity.sm.RequiredValueValidator;

import io.vavr.control.Either;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.MethodCall;

import org.braledex.am.config.ChoiceValues;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.IdRepoConfig;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.adapters.TypeAdapter;
import org.braledex.openam.sm.annotations.adapters.TypeAdapterClass;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.sm.annotations.validators.Validator;
import org.braledex.util.Pair;
import org.braledex.util.Reject;

/**
 * Factory for creating {@link AnnotatedService} descriptions from annotated service interfaces.
 */
@Singleton
public class AnnotatedServiceFactory {
    private final Validator validator;
    private final Set<TypeAdapter<?>> typeAdapters;
    private final Injector injector;

    /**
     * Default constructor.
     *
     * @param validator The validator to validate the annotated services.
     * @param typeAdapters A set of allowed type adapters to process attributes.
     * @param injector Injector to get instances of TypeAdapters.
     */
    @Inject
    public AnnotatedServiceFactory(Validator validator, @Named("AllAdapters") Set<TypeAdapter<?>> typeAdapters,
            Injector injector) {
        this.validator = validator;
        this.typeAdapters = typeAdapters;
        this.injector = injector;
    }

    /**
     * Given an interface class, produce an {@link AnnotatedService} that describes the service implied
     * by the interface and it's annotations.
     *
     * Validation will be performed against the annotations to see if they are valid or
     * an exception will be thrown.
     *
     * @param type  The interface class to describe.
     * @param <T>  The type of the interface.
     * @return  The service description.
     */
    public <T> AnnotatedService<T> create(Class<T> type) {
        // Support org.braledex.openam.annotations.sm.Config or org.braledex.openam.annotations.sm.IdRepoConfig.
        if (type.isAnnotationPresent(Config.class)) {
            // Config takes precedence when a type carries both annotations.
            return createInternal(type, type.getAnnotation(Config.class));
        }

        if (type.isAnnotationPresent(IdRepoConfig.class)) {
            IdRepoConfig config = type.getAnnotation(IdRepoConfig.class);
            // IdRepoConfig is adapted to a Config with fixed values: version "1.0", always a
            // collection, no validator and a null scope.
            return createInternal(type, new Config() {
                @Override public Class<? extends Annotation> annotationType() {
                    return Config.class;
                }

                @Override public String name() {
                    return config.name();
                }

                @Override public String version() {
                    return "1.0";
                }

                @Override public String resourceName() {
                    return config.resourceName();
                }

                @Override public boolean collection() {
                    return true;
                }

                @Override public Config.Scope scope() {
                    // A null scope makes isGlobal, isRealm, isIdentity and isService all return
                    // false.
                    return null;
                }

                @Override public String i18nFile() {
                    return config.i18nFile();
                }

                @Override public String descriptionKey() {
                    return config.descriptionKey();
                }

                @Override public Class<?> validator() {
                    return Void.class;
                }

                @Override public boolean hiddenFromConfigUi() {
                    return config.hiddenFromConfigUi();
                }
            });
        }

        // Reached only when neither supported annotation is present.
        throw new IllegalArgumentException(
                "Type '" + type.getName() + "' must be annotated with @Config or @IdRepoConfig");
    }

    /**
     * Given an interface class and service details, produce an {@link AnnotatedService} that describes the service
     * implied by the interface.
     *
     * Validation will be performed against the annotations to see if they are valid or
     * an exception will be thrown.
     *
     * @param type  The interface class to describe.
     * @param service The service definition, possibly with overridden values.
     * @param <T>  The type of the interface.
     * @return  The service description.
     */
    public <T> AnnotatedService<T> create(Class<T> type, Config service) {
        // A type carrying its own Config must use create(Class), so the given values cannot
        // silently replace the annotation.
        Reject.ifTrue(type.isAnnotationPresent(Config.class),
                "Type '" + type.getName() + "' must not be annotated with @Config");
        return createInternal(type, service);
    }

    /**
     * Given an interface class and service details, produce an {@link AnnotatedService} that describes the service
     * implied by the interface.
     *
     * Validation will be performed against the annotations to see if they are valid or
     * an exception will be thrown.
     *
     * @param type  The interface class to describe.
     * @param serviceAnnotation The service definition, possibly with overridden values.
     * @param <T>  The type of the interface.
     * @return  The service description.
     */
    private <T> AnnotatedService<T> createInternal(Class<T> type, Config serviceAnnotation) {
        try {
            // Check that the class is configured correctly.
            validator.validate(type, Either.right(serviceAnnotation));
            // Get the list of attributes for the service
            return new AnnotatedService<>(type, serviceAnnotation, getAttributes(type),
                    getSubConfigs(type), getSubServices(type, serviceAnnotation));
        } catch (IllegalArgumentException e) {
            // Wraps the cause with the interface name; for nested services the message grows with
            // each enclosing level.
            throw new IllegalArgumentException(type.getName()
                    + " is not a valid service interface: " + e.getMessage(), e);
        }
    }

    private List<AnnotatedService<?>> getSubServices(Class<?> type, Config parent) {
        // Only public member interfaces annotated with Config become sub-services; each is built
        // on its own and then rewrapped so its Config is combined with the parent's.
        return Arrays.stream(type.getClasses())
                .filter(t -> t.isAnnotationPresent(Config.class))
                .filter(Class::isInterface)
                .filter(t -> Modifier.isPublic(t.getModifiers()))
                .map(this::create)
                .map(serviceWithNoParent -> new AnnotatedService<>(
                        serviceWithNoParent.getType(),
                        new ServiceConfigImpl(parent, serviceWithNoParent.getServiceAnnotation()),
                        serviceWithNoParent.getAttributes(),
                        serviceWithNoParent.getSubConfigs(),
                        serviceWithNoParent.getSubServices()
                ))
                .sorted(Comparator.comparing(AnnotatedService::getName))
                .collect(Collectors.toList());
    }

    private <T> List<AnnotatedSubConfig> getSubConfigs(Class<T> type) {
        return Arrays.stream(type.getMethods())
                .filter(AnnotatedServiceMethodUtils::isSubConfig)
                .map(this::newAnnotatedSubConfig)
                .sorted(Comparator.comparing(AnnotatedSubConfig::getName))
                .collect(Collectors.toList());
    }

    AnnotatedSubConfig newAnnotatedSubConfig(Method m) {
        Class<?> type = AnnotatedServiceMethodUtils.getSubConfigType(m);
        // Only Multiple marks a collection; every other accepted return type, Singleton, does not.
        boolean isCollection = m.getReturnType().equals(Multiple.class);
        return new AnnotatedSubConfig(m.getName(), type, m.getAnnotation(SubConfig.class), isCollection,
                getAttributes(type), getSubConfigs(type));
    }

    private List<AnnotatedAttribute> getAttributes(Class<?> type) {
        // Create instance of the service so that defaults can be called.
        Object defaultInstance;
        try {
            // Generates a concrete subclass with a public no-argument constructor that calls
            // Object's constructor, so that default methods can be invoked without any
            // implementation of the interface.
            defaultInstance = new ByteBuddy()
                    .subclass(type, ConstructorStrategy.Default.NO_CONSTRUCTORS)
                    .defineConstructor(Visibility.PUBLIC)
                    .intercept(MethodCall.invoke(Object.class.getConstructor()).onSuper())
                    .make()
                    .load(getClass().getClassLoader())
                    .getLoaded()
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException roe) {
            // should never occur
            throw new IllegalStateException(roe);
        }
        // getMethods includes inherited public methods, so attributes from super-interfaces are
        // included; sorted by attribute name for a stable order.
        return Arrays.stream(type.getMethods())
                .filter(m -> m.getAnnotation(Attribute.class) != null)
                .map(m -> buildAttributeDetails(m, defaultInstance))
                .sorted(Comparator.comparing(AnnotatedAttribute::getAttributeName))
                .collect(Collectors.toList());
    }

    private AnnotatedAttribute buildAttributeDetails(Method method, Object defaultInstance) {
        Type returnType = method.getGenericReturnType();
        String attributeName = AnnotatedServiceMethodUtils.getAttributeName(method);
        String resourceName = AnnotatedServiceMethodUtils.getResourceName(method);
        String i18nKey = AnnotatedServiceMethodUtils.getAttributeI18nKey(method);
        String exampleValue = AnnotatedServiceMethodUtils.getExampleValue(method);
        Optional<Pair<Integer, Integer>> numberRange = AnnotatedServiceMethodUtils.getNumberRange(method);

        TypeAdapter<?> typeAdapter = getTypeAdapter(returnType, method
                .getAnnotations())
                .orElseThrow(() -> new IllegalArgumentException(
                        "@" + Attribute.class.getSimpleName() + " cannot be applied to method '" + method.getName() +
                                "' with return type " + returnType));
        Set<String> defaultValues = getDefaultValue(defaultInstance, method, typeAdapter);
        // Ordered by class name so the validator set is deterministic regardless of declaration
        // order.
        Set<Class<?>> validators = new TreeSet<>(Comparator.comparing(Class::getName));
        validators.addAll(Arrays.asList(method.getAnnotation(Attribute.class).validators()));
        if (method.getAnnotation(Attribute.class).requiredValue()) {
            // requiredValue is expressed as one more validator rather than a separate flag.
            validators.add(RequiredValueValidator.class);
        }
        Class<?> choiceValues = method.getAnnotation(Attribute.class).choiceValuesClass();
        // Void means no choice values; anything else must be a concrete ChoiceValues class, so
        // interfaces and abstract classes are rejected.
        if (!choiceValues.equals(Void.class)
                && (!ChoiceValues.class.isAssignableFrom(choiceValues)
                    || Modifier.isAbstract(choiceValues.getModifiers()))) {
            throw new IllegalArgumentException(
                    "@" + Attribute.class.getSimpleName() + " on " + method.getName() +
                            " has an invalid choiceValuesClass value - not a ChoiceValues implementation: " +
                            choiceValues);
        }
        return new AnnotatedAttribute(
                returnType,
                method.getName(),
                attributeName,
                resourceName,
                i18nKey,
                typeAdapter,
                defaultValues,
                method.getAnnotation(Attribute.class).order(),
                validators,
                method.getAnnotations(),
                choiceValues.equals(Void.class) ? null : choiceValues,
                method.getAnnotation(Attribute.class).minLength(),
                exampleValue,
                numberRange,
                method.getAnnotation(Attribute.class).hiddenFromConfigUi());
    }

    private Set<String> getDefaultValue(Object defaultInstance, Method method, TypeAdapter<?> typeAdapter) {
        // Abstract methods have no default, giving an empty set rather than an error.
        if (!method.isDefault()) {
            return Collections.emptySet();
        }
        try {
            method.setAccessible(true);
            // Invokes the default body on the generated instance; a null result is rejected so
            // every default has a value to convert.
            Object defaultValue = method.invoke(defaultInstance);
            if (defaultValue == null) {
                throw new IllegalArgumentException(
                        "Annotated method '" + method.getName() + "' must not return null");
            }
            Type returnType = method.getGenericReturnType();
            // Raw cast because the adapter's type parameter is not known here.
            return ((TypeAdapter) typeAdapter).convertToStringsRaw(returnType, defaultValue,
                    getTypeAdapterAnnotation(method.getAnnotations()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // A default body that calls an abstract method hits the generated subclass's missing
            // implementation, which shows up as AbstractMethodError.
            if (e.getTargetException() instanceof AbstractMethodError) {
                throw new IllegalArgumentException(
                        "Annotated method '" + method.getName() + "' is not allowed to call a non-default method");
            }
            throw new IllegalArgumentException(
                    "Annotated method '" + method.getName() + "' threw an exception",
                    e.getTargetException());
        }
    }

    private Optional<? extends TypeAdapter<?>> getTypeAdapter(Type type, Annotation[] annotations) {
        // An adapter named by an annotation wins over type matching and is created through the
        // injector.
        Optional<? extends TypeAdapter<?>> typeAdaptersForAnnotations = getTypeAdapterAnnotation(annotations)
                .map(a -> a.annotationType().getAnnotation(TypeAdapterClass.class))
                .map(TypeAdapterClass::value)
                .map(injector::getInstance);
        if (typeAdaptersForAnnotations.isPresent()) {
            return typeAdaptersForAnnotations;
        }
        // Otherwise the first applicable adapter is used; with several matches the pick depends on
        // the set's iteration order.
        return typeAdapters.stream()
                .filter(p -> p.isApplicable(type))
                .findFirst();
    }

    private Optional<Annotation> getTypeAdapterAnnotation(Annotation[] annotations) {
        return Arrays.stream(annotations)
                .filter(a -> a.annotationType().isAnnotationPresent(TypeAdapterClass.class))
                .findFirst();
    }

}
