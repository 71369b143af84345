/*
 * Event whose source is the saved model's header; a null header makes EventObject throw.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventObject;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * A model was saved.
 */
public class ModelChangeEvent extends EventObject {

    public ModelChangeEvent(MTModelHeader model) {
        super(model);
    }
}
