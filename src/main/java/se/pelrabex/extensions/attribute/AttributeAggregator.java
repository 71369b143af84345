package se.pelrabex.extensions.attribute;

/**
 * Sums up attribute values in the attribute table.
 */
public interface AttributeAggregator {
}
