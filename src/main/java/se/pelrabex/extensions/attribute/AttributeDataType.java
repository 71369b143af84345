package se.pelrabex.extensions.attribute;

/**
 * A data type of attribute values.
 */
public interface AttributeDataType {
}
