/*
 * Declares one method that makes a Swing icon of a symbol variant at a given size.
 */
package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Makes icons of symbols.
 */
public interface DrawableIconFactory {

    Icon createDrawableIcon(SymbolVariant variant, Dimension size);
}
