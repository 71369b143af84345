package se.pelrabex.extensions.store;

/**
 * The value an object holds of an attribute type.
 */
public interface MTAttribute {

    MTAttributeType getType();

    String getValue();

    boolean isEmpty();
}
