package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import se.pelrabex.extensions.type.SymbolType;

public interface MTCompleteSymbol extends MTSymbol {

    String getTitle(MTLanguage language);

    /**
     * @return the title in the current language
     */
    String getTitle();

    SymbolType getType();

    /**
     * @return true if the symbol is approved
     */
    boolean isRevisionLocked();

    MTRevisionOperation createRevision();

    Collection<String> getBreakdownUUIDs();

    Collection<MTAttribute> getAttributes(Predicate<MTAttribute> filter);

    /**
     * @return the documents attached to the symbol
     */
    Collection<String> getConnectedDocuments();

    /**
     * @return the extensions that attached documents to the symbol
     */
    Iterable<String> getExtensionDocumentProviders();

    Collection<String> getExtensionDocuments(String provider);

    String getUUID();

    String getTypeID();

    String getReferenceID();

    String getPrefix();

    /**
     * @return the ids of the edges of every model that join the symbol
     */
    List<Long> findEdgeIDs();

    /**
     * @return the value, or null
     */
    String getAttributeValue(MTAttributeType type);

    void setAttributeValue(MTAttributeType type, String value);

    /**
     * Writes the repository that holds the symbol.
     */
    void save();
}
