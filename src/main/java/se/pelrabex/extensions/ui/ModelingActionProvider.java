package se.pelrabex.extensions.ui;

/**
 * Adds actions to modeling views.
 */
public interface ModelingActionProvider {
}
