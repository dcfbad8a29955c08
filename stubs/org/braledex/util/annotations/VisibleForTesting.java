/*
 * Stand-in for the maker's utility library (no registry serves it): marks members widened for tests.
 */
package org.braledex.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member whose visibility is wider than it would be but for tests.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
