/*
 * Holds an attribute type as it is read from the repository file. Symbol types are stored by ID
 * and resolved through the extension framework on each call to getConnectedSymbolTypes. Hidden
 * placements are stored as strings built from the model type ID and the object type ID. save hands
 * off to the repository set by link, which writes the whole repository, so link must run before
 * save.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * An attribute type of a repository. Where it is hidden is kept as
 * "MODEL_TYPE/OBJECT_TYPE" pairs.
 */
public class AttributeType implements MTAttributeType {

    private long id;
    private String name;
    private String dataType;
    /**
     * Symbol type ID to position; the LinkedHashMap keeps file order, and getConnectedSymbolTypes
     * passes that order on.
     */
    private Map<String, Integer> connectedSymbolTypes = new LinkedHashMap<>();
    private boolean connectedToModels;
    private Integer connectedToModelPosition;
    /**
     * Keys of the form "modelTypeID/objectTypeID"; a placement is visible unless its key is
     * listed.
     */
    private List<String> hidden = new ArrayList<>();

    /**
     * Transient, so Jackson neither writes nor reads it; link sets it after reading.
     */
    private transient Repository repository;

    void link(Repository repository) {
        this.repository = repository;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        Map<SymbolType, Integer> types = new LinkedHashMap<>();
        // Builds a new map on each call; if two IDs resolve to equal symbol types, the later
        // position replaces the earlier one.
        connectedSymbolTypes.forEach((typeID, position) ->
                types.put(ExtensionFramework.getExtensionsHelper().getSymbolType(typeID), position));
        return types;
    }

    @Override
    public boolean isConnectedToModels() {
        return connectedToModels;
    }

    @Override
    public Integer getConnectedToModelPosition() {
        return connectedToModelPosition;
    }

    @Override
    public boolean isVisible(ModelType modelType, Type objectType) {
        // For example, model type "A" with object type "B" is hidden only while the key "A/B" is
        // in the list.
        return !hidden.contains(modelType.getID() + "/" + objectType.getID());
    }

    @Override
    public synchronized void setVisibility(ModelType modelType, Type objectType, boolean visible) {
        String key = modelType.getID() + "/" + objectType.getID();
        // Removing before adding keeps at most one copy of a key, so hiding twice and then showing
        // once makes the placement visible again.
        hidden.remove(key);
        if (!visible) {
            hidden.add(key);
        }
    }

    @Override
    public void save() {
        repository.save();
    }
}
