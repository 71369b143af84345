package se.pelrabex.extensions.store;

/**
 * What the current user may do to a model.
 */
public interface MTEditState {

    boolean hasWritePermission();
}
