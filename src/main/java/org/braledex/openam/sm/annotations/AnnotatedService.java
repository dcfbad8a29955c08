package org.braledex.openam.sm.annotations;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.sm.ServiceConfigValidator;
import org.braledex.openam.utils.StringUtils;

/**
 * Holds details of the service's interface and it's annotations. Any defaults have been applied so
 * the methods on this object can be used directly.
 */
public class AnnotatedService<T> implements AnnotatedConfig {
    /**
     * Used for the default name, the i18n file name and as the type returned by getType.
     */
    private final Class<T> type; // Should be an interface
    private final Config serviceAnnotation;
    private final List<AnnotatedAttribute> attributes;
    private final List<AnnotatedSubConfig> subConfigs;
    private final List<AnnotatedService<?>> subServices;

    /**
     * Constructor.
     *
     * @param type  The Java type of the service.
     * @param serviceAnnotation  The service annotation, possibly with some overridden values.
     * @param attributes  A list of attributes for this service.
     */
    AnnotatedService(Class<T> type, Config serviceAnnotation, List<AnnotatedAttribute> attributes,
            List<AnnotatedSubConfig> subConfigs, List<AnnotatedService<?>> subServices) {
        this.type = type;
        this.serviceAnnotation = serviceAnnotation;
        // The lists are wrapped, not copied, so later changes to the caller's lists still show
        // through these views.
        this.attributes = Collections.unmodifiableList(attributes);
        this.subConfigs = Collections.unmodifiableList(subConfigs);
        this.subServices = Collections.unmodifiableList(subServices);
    }

    Config getServiceAnnotation() {
        return serviceAnnotation;
    }

    /**
     * Get the name of the service.
     *
     * @return The name of the service.
     */
    @Override
    public String getName() {
        // An empty or null name falls back to the simple interface name, so a nested interface
        // Foo.Bar gives "Bar".
        String overrideName = serviceAnnotation.name();
        return Strings.isNullOrEmpty(overrideName) ? type.getSimpleName() : overrideName;
    }

    @Override
    public String getResourceName() {
        String overrideName = serviceAnnotation.resourceName();
        // Falls back to getName, so resource name follows the name override when only the name is
        // set.
        return Strings.isNullOrEmpty(overrideName) ? getName() : overrideName;
    }

    /**
     * Get the version of the service.
     *
     * @return The version of the service.
     */
    public String getVersion() {
        return serviceAnnotation.version();
    }

    /**
     * Get the i18n file of the service. The file name will be the value of the i18nFile attribute. If the i18nFile is
     * not set, then the service interface name will be used.
     *
     * @return The i18n file of the service.
     */
    public String getI18nFileName() {
        // Falls back to the fully qualified interface name, unlike getName which uses the simple
        // name.
        return StringUtils.isNotEmpty(serviceAnnotation.i18nFile()) ? serviceAnnotation.i18nFile() : type.getName();
    }

    /**
     * Get the i18n key of the service description.
     *
     * @return The i18n key of the service description.
     */
    @Override
    public String getDescriptionKey() {
        return serviceAnnotation.descriptionKey();
    }

    /**
     * Get the attributes defined by the service.
     *
     * @return A list of all the attributes of the service.
     */
    @Override
    public List<AnnotatedAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Get the compiler type of the service interface.
     *
     * @return The compiler type of the service interface.
     */
    @Override
    public Class<T> getType() {
        return type;
    }

    /**
     * Get the collection layout preference of the service interface.
     *
     * @return The collection layout preference of the service interface.
     */
    @Override
    public boolean isCollection() {
        return serviceAnnotation.collection();
    }

    /**
     * Is the service configuration global?
     *
     * @return {@code true} if the service configuration valid at the global level.
     */
    public boolean isGlobal() {
        // REALM_AND_GLOBAL makes both isGlobal and isRealm true; a null scope, as the IdRepoConfig
        // wrapper returns, makes every scope check false.
        return serviceAnnotation.scope() == Config.Scope.GLOBAL ||
                serviceAnnotation.scope() == Config.Scope.REALM_AND_GLOBAL;
    }

    /**
     * Is the service configuration realm based?
     *
     * @return {@code true} if the service configuration is valid at the realm level.
     */
    public boolean isRealm() {
        return serviceAnnotation.scope() == Config.Scope.REALM || serviceAnnotation.scope() == Config.Scope.REALM_AND_GLOBAL;
    }

    /**
     * Is the service configuration identity based?
     *
     * @return {@code true} if the service configuration is valid at the identity level.
     */
    public boolean isIdentity() {
        // Identity and service scopes are each matched alone, so at most one of these two is true.
        return serviceAnnotation.scope() == Config.Scope.IDENTITY;
    }

    /**
     * Is the service configuration a subschema?
     *
     * @return {@code true} if the service configuration is valid at the subschema level.
     */
    public boolean isService() {
        return serviceAnnotation.scope() == Config.Scope.SERVICE;
    }

    /**
     * Return a list of sub-services.
     *
     * @return A list of sub-services.
     */
    public List<AnnotatedService<?>> getSubServices() {
        return subServices;
    }

    /**
     * Return the custom validator.
     *
     * @return The custom validator.
     */
    @Override
    public Optional<Class<? extends ServiceConfigValidator>> getValidator() {
        Class<?> validator = serviceAnnotation.validator();
        // Void.class is the marker for "no validator set".
        if (validator.equals(Void.class)) {
            return Optional.empty();
        } else {
            // Unchecked cast; the class is not checked here to be a ServiceConfigValidator.
            return Optional.of((Class<? extends ServiceConfigValidator>) validator);
        }
    }

    /**
     * Whether the configuration is hidden in the config UI.
     * @return {@code true} if the UI should hide this config.
     */
    @Override
    public boolean isHiddenFromConfigUi() {
        return serviceAnnotation.hiddenFromConfigUi();
    }

    @Override
    public List<AnnotatedSubConfig> getSubConfigs() {
        return subConfigs;
    }

}
