package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.type.LayerType;

/**
 * A layer of a model; it is also its own layer type, named by its UUID.
 */
public class Layer implements MTCompleteLayer, LayerType {

    private String uuid;
    private String name;
    private boolean background;

    Layer() {
    }

    Layer(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isBackgroundLayer() {
        return background;
    }

    @Override
    public LayerType getLayerType() {
        return this;
    }

    @Override
    public String getUUID() {
        return uuid;
    }
}
