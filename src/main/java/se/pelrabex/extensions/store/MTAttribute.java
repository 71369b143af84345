package se.pelrabex.extensions.store;

/**
 * The value an object holds of an attribute type.
 */
public interface MTAttribute {

    MTAttributeType getType();

    boolean isEmpty();
}
