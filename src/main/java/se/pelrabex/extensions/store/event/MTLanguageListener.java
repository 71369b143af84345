/*
 * Declares callbacks for a language being added, edited or removed, and for the current language
 * changing from an old one to a new one.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTLanguageListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
