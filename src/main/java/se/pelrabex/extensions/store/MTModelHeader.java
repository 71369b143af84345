package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader {

    /**
     * @return the title in the current language
     */
    String getTitle();

    String getUUID();

    ModelType getType();

    MTCompleteModel load();
}
