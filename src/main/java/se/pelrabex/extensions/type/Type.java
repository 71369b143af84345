package se.pelrabex.extensions.type;

/**
 * Common supertype of the types an extension defines.
 */
public interface Type {

    String getID();
}
