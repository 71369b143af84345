package se.pelrabex.extensions.store;

/**
 * The store holds the repository that is open, with the workspace, language
 * and user that opening it made current.
 */
public interface MTStore {

    /**
     * @return the server of the open server connection, or null
     */
    MTServer getServer();

    MTRepository getCurrentRepository();

    MTWorkspace getCurrentWorkspace();

    MTLanguage getCurrentLanguage();

    MTUser getCurrentUser();
}
