package se.pelrabex.extensions.actions;

import java.io.File;

/**
 * A service that runs scripts on the store.
 */
public interface Actions {

    void execute(File script) throws Exception;
}
