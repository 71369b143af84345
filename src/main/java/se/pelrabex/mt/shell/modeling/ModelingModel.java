package se.pelrabex.mt.shell.modeling;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * The model a modeling view shows.
 */
public interface ModelingModel {

    /**
     * @return the model, or null once it is gone
     */
    MTCompleteModel getModelData();
}
