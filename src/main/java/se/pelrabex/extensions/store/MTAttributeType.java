package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * A kind of value that symbols or models hold, such as an owner or a cost.
 */
public interface MTAttributeType {

    long getID();

    String getName();

    /**
     * @return the id of the kind of values, such as "se.pelrabex.rich.text"
     */
    String getDataType();

    /**
     * @return the symbol types that hold it, with its position among theirs
     */
    Map<SymbolType, Integer> getConnectedSymbolTypes();

    boolean isConnectedToModels();

    Integer getConnectedToModelPosition();

    /**
     * @return false if it is hidden for objects of the type in models of the
     *         model type
     */
    boolean isVisible(ModelType modelType, Type objectType);

    void setVisibility(ModelType modelType, Type objectType, boolean visible);

    void save();
}
