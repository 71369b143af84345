package se.pelrabex.extensions.attribute;

/**
 * Shows attribute values of a data type in the attribute table.
 */
public interface AttributePresenter<T> {
}
