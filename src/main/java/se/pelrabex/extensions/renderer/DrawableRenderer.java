package se.pelrabex.extensions.renderer;

/**
 * Draws single drawables on a target.
 */
public interface DrawableRenderer<T> {
}
