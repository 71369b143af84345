package se.pelrabex.extensions.attribute;

/**
 * Edits attribute values in the attribute table.
 */
public interface AttributeEditor {
}
