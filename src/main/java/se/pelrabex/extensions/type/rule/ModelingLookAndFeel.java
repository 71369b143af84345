package se.pelrabex.extensions.type.rule;

/**
 * How a modeling view looks.
 */
public interface ModelingLookAndFeel {
}
