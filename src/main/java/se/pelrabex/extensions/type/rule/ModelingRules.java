package se.pelrabex.extensions.type.rule;

/**
 * What may be drawn in a model.
 */
public interface ModelingRules {
}
