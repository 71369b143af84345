package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.MTLanguageListener;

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

    /**
     * @return the languages of the current repository
     */
    Iterable<MTLanguage> getCurrentLanguages();

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    MTUser getCurrentUser();
}
