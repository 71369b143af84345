package se.pelrabex.extensions.store;

import java.util.List;

public interface MTCompleteSymbol extends MTSymbol {

    String getTitle(MTLanguage language);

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
