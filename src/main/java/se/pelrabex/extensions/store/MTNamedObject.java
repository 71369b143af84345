package se.pelrabex.extensions.store;

/**
 * An object of the store with an id.
 */
public interface MTNamedObject {

    Long getID();
}
