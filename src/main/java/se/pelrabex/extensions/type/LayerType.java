/*
 * Exposes the identifier of a layer type, as a string.
 */
package se.pelrabex.extensions.type;

public interface LayerType {

    String getUUID();
}
