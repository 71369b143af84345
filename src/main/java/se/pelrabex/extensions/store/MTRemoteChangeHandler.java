package se.pelrabex.extensions.store;

/**
 * Handles changes that others made to the repository.
 */
public interface MTRemoteChangeHandler {
}
