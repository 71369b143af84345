/*
 * A language known by an ID and shown as text by its name.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTLanguage;

public class Language implements MTLanguage {

    private String id;
    private String name;

    String getID() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
