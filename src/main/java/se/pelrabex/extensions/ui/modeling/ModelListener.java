package se.pelrabex.extensions.ui.modeling;

/**
 * Is told of changes in the modeling view.
 */
public interface ModelListener {
}
