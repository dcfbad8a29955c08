package org.braledex.am.config;

/**
 * Implemented by the classes that an attribute names as its {@code choiceValuesClass}: they give the values that
 * the attribute may take. The class must be concrete.
 */
public interface ChoiceValues {
}
