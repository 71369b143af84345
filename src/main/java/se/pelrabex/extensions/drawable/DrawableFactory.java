package se.pelrabex.extensions.drawable;

/**
 * Makes the drawables of symbols.
 */
public interface DrawableFactory {
}
