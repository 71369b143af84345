package se.pelrabex.extensions.drawable;

/**
 * Makes icons of symbols.
 */
public interface DrawableIconFactory {
}
