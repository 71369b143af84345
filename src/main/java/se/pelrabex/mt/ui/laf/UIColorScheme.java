package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The colours of the program's own user interface.
 */
public class UIColorScheme {

    public static final Color PELRABEX_GREEN_LIGHT = new Color(0x8DC63F);
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(0xF7A541);
    public static final Color PELRABEX_RED = new Color(0xD9383A);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xBBBBBB);
}
