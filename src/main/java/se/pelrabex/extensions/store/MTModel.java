package se.pelrabex.extensions.store;

public interface MTModel extends MTModelHeader {

    void setTitle(MTLanguage language, String title);

    /**
     * Writes the repository that holds the model.
     */
    void save();
}
