package org.braledex.openam.auth.node.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A node of an authentication tree. A node class carries {@link Metadata} that names its configuration.
 */
public interface Node {

    /**
     * Describes a node class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Metadata {

        /**
         * The annotated interface of the node's configuration.
         *
         * @return the config interface.
         */
        Class<?> configClass();

        /**
         * The validator of the node's configuration.
         *
         * @return the validator class, {@code Void} for none.
         */
        Class<?> configValidator() default Void.class;

        /**
         * The namespace the node's name is made in, empty for none.
         *
         * @return the namespace.
         */
        String namespace() default "";
    }
}
