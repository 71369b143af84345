/*
 * Declares a model layer that gives its type and whether it is a background layer.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.LayerType;

public interface MTCompleteLayer {

    boolean isBackgroundLayer();

    LayerType getLayerType();
}
