package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * Making a new editable revision of an approved symbol, and of the approved
 * models that hold it.
 */
public interface MTRevisionOperation {

    boolean hasLocks();

    /**
     * @return the approved models that hold the symbol
     */
    Collection<MTModel> getModels();

    void performOperation(String comment);
}
