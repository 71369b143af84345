package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader {

    /**
     * @return the title in the current language
     */
    String getTitle();

    long getID();

    String getUUID();

    String getTypeID();

    /**
     * @return the type, or null if no extension defines it
     */
    ModelType getType();

    MTCompleteModel load();
}
