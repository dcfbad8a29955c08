package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;

import io.vavr.control.Either;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.DefaultConfigServiceHolder;
import org.braledex.openam.sm.SmsAnnotatedServiceRegistry;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;

/**
 * Builds instances of annotated service interfaces. Each attribute method of an instance gives the value that the
 * configuration held when the instance was built, or else the schema's default, converted by the attribute's type
 * adapter; the {@code @Id} method gives the configuration's name, sub-config methods read the named sub-configs,
 * and other default methods run as written.
 */
@Singleton
public class InstanceBuilder {

    /**
     * Gives the schema that holds the defaults of a service's attributes.
     */
    @FunctionalInterface
    public interface SchemaSupplier {

        /**
         * Gives the schema.
         *
         * @return The schema, or {@code null} when the service has none of this kind.
         * @throws SMSException If the schema cannot be read.
         */
        ServiceSchema get() throws SMSException;
    }

    /**
     * Builds an instance from a configuration, the schema giving the values that the configuration does not hold.
     *
     * @param realm The realm of the configuration, if any.
     * @param service The annotated service.
     * @param config The configuration, if any.
     * @param schema The schema of the service's configuration of this kind; for a collection, the instance sub-schema
     * of it is used.
     * @param <T> The service interface.
     * @return The instance.
     * @throws SMSException If the configuration or the schema cannot be read.
     * @throws SSOException If the token is not valid.
     */
    public <T> T buildInstance(Optional<Realm> realm, AnnotatedService<T> service,
            Optional<ServiceConfigSupplier> config, SchemaSupplier schema) throws SMSException, SSOException {
        // The schema is fetched once, and values are read once, when the instance is built. Later
        // configuration changes need a new instance.
        return build(realm, service, config, instanceSchema(service, schema.get()), true);
    }

    /**
     * Builds an instance that holds the schema's default values.
     *
     * @param realm The realm the instance is for, if any.
     * @param service The annotated service.
     * @param config The configuration that names the instance, if any; its values are not read.
     * @param schema The schema of the service's configuration of this kind; for a collection, the instance sub-schema
     * of it is used.
     * @param <T> The service interface.
     * @return The instance.
     * @throws SMSException If the configuration or the schema cannot be read.
     * @throws SSOException If the token is not valid.
     */
    public <T> T buildDefaults(Optional<Realm> realm, AnnotatedService<T> service,
            Optional<ServiceConfigSupplier> config, SchemaSupplier schema) throws SMSException, SSOException {
        return build(realm, service, config, instanceSchema(service, schema.get()), false);
    }

    private static ServiceSchema instanceSchema(AnnotatedService<?> service, ServiceSchema schema)
            throws SMSException {
        // For a collection, attributes live in the instance sub-schema. A null schema stays null,
        // and the instance then has no defaults.
        return schema != null && service.isCollection()
                ? schema.getSubSchema(SmsAnnotatedServiceRegistry.INSTANCE_SUB_SCHEMA_NAME) : schema;
    }

    private <T> T build(Optional<Realm> realm, AnnotatedConfig config, Optional<ServiceConfigSupplier> supplier,
            ServiceSchema schema, boolean readValues) throws SMSException, SSOException {
        // Defaults come first and configuration values then replace them by name. With no schema,
        // an attribute the configuration lacks converts from an empty set.
        Map<String, Set<String>> values = schema == null ? new HashMap<>()
                : DefaultConfigServiceHolder.get().getDefaultsForService(schema);
        // Each supplier call looks the configuration up anew, so exists(), get() and getName()
        // each do a lookup.
        boolean exists = supplier.isPresent() && supplier.get().exists();
        if (exists && readValues) {
            values.putAll(supplier.get().get());
        }
        // The @Id method gives null when there is no configuration.
        String id = exists ? supplier.get().getName() : null;
        Map<String, AnnotatedAttribute> attributes = new HashMap<>();
        config.getAttributes().forEach(attribute -> attributes.put(attribute.methodName, attribute));

        InvocationHandler handler = (proxy, method, args) -> {
            AnnotatedAttribute attribute = attributes.get(method.getName());
            // isAttribute is checked too, so a non-attribute method that shares an attribute's
            // name goes on to the later branches.
            if (attribute != null && AnnotatedServiceMethodUtils.isAttribute(method)) {
                Either<IllegalStateException, ?> value = attribute.convertFromString(realm,
                        values.getOrDefault(attribute.attributeName, Collections.emptySet()));
                // Conversion runs on every call, not once. A value that cannot be converted throws
                // on each read.
                return value.getOrElseThrow(e -> e);
            } else if (AnnotatedServiceMethodUtils.isId(method)) {
                return id;
            } else if (AnnotatedServiceMethodUtils.isSubConfig(method)) {
                return subConfig(realm, config, method, supplier, schema, readValues);
            } else if (method.isDefault()) {
                // Runs the interface's own body on the proxy, so that body can call the instance's
                // other methods.
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, config, values);
            }
            // Any other abstract method cannot be answered from configuration.
            throw new UnsupportedOperationException(method + " is not a configuration method");
        };
        @SuppressWarnings("unchecked")
        T instance = (T) Proxy.newProxyInstance(config.getType().getClassLoader(), new Class<?>[] {config.getType()},
                handler);
        return instance;
    }

    /**
     * A {@code Singleton} reads the sub-config named after the sub-config method, a {@code Multiple} the one named by
     * the id; each falls back to the defaults of the sub-config's sub-schema.
     */
    private Object subConfig(Optional<Realm> realm, AnnotatedConfig config, Method method,
            Optional<ServiceConfigSupplier> supplier, ServiceSchema schema, boolean readValues) throws SMSException {
        String name = AnnotatedServiceMethodUtils.getSubConfigName(method);
        // A sub-config method with no matching sub-config fails with NoSuchElementException.
        AnnotatedSubConfig subConfig = config.getSubConfigs().stream().filter(s -> s.getName().equals(name))
                .findFirst().orElseThrow();
        ServiceSchema subSchema = schema == null ? null : schema.getSubSchema(name);
        // Each Singleton or Multiple call builds a fresh instance and looks the sub-config up
        // again under the parent's current configuration.
        Function<String, Object> child = id -> {
            try {
                return build(realm, subConfig, supplier.map(parent -> () -> parent.getServiceConfig().getSubConfig(id)),
                        subSchema, readValues);
            } catch (SMSException | SSOException e) {
                // Function cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException("Cannot read sub-config " + id, e);
            }
        };
        // Singleton is spelled out in full because the bare name refers to javax.inject.Singleton
        // in this file.
        return method.getReturnType() == Multiple.class
                ? (Multiple<Object>) child::apply
                : (org.braledex.openam.sm.annotations.subconfigs.Singleton<Object>) () -> child.apply(name);
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, AnnotatedConfig config,
            Map<String, Set<String>> values) {
        switch (method.getName()) {
            case "equals":
                // Equality is identity, and hashCode agrees with it.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                // For example, a config named "svc" holding {a=[1]} gives "svc{a=[1]}".
                return config.getName() + values;
        }
    }
}
