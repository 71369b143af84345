/*
 * Holds one shared instance that loads the galvovan.language.Bundle resource bundle once, for the
 * default locale, and hands it to every caller.
 */
package galvovan.language;

import java.util.ResourceBundle;

/**
 * Serves the texts of the user interface.
 */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle bundle = ResourceBundle.getBundle("galvovan.language.Bundle");

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return bundle;
    }
}
