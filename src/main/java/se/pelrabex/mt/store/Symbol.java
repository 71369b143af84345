package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol of a workspace, with its titles, attribute values (by attribute
 * type id) and the UUIDs of the models that break it down.
 */
public class Symbol implements MTCompleteSymbol {

    private long id;
    private String uuid;
    private String type;
    private String variant;
    private String referenceID;
    private String prefix;
    private Map<String, String> titles = new LinkedHashMap<>();
    private Map<String, String> attributes = new LinkedHashMap<>();
    private List<String> breakdowns = new ArrayList<>();

    private transient Workspace workspace;

    void link(Workspace workspace) {
        this.workspace = workspace;
    }

    List<String> getBreakdowns() {
        return breakdowns;
    }

    SymbolType getType() {
        return ExtensionFramework.getExtensionsHelper().getSymbolType(type);
    }

    @Override
    public Long getID() {
        return id;
    }

    @Override
    public MTSymbol expand() {
        return this;
    }

    @Override
    public String getTitle(MTLanguage language) {
        return titles.get(((Language) language).getID());
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTypeID() {
        return type;
    }

    /**
     * @return the reference id; the UUID if none is set
     */
    @Override
    public String getReferenceID() {
        return referenceID == null ? uuid : referenceID;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public List<Long> findEdgeIDs() {
        List<Long> edgeIDs = new ArrayList<>();
        for (Edge edge : workspace.getEdges()) {
            if (edge.getFromSymbolID() == id || edge.getToSymbolID() == id) {
                edgeIDs.add(edge.getID());
            }
        }
        return edgeIDs;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return workspace.findModels(breakdowns);
    }

    @Override
    public String getAttributeValue(MTAttributeType attributeType) {
        return attributes.get(Long.toString(attributeType.getID()));
    }

    @Override
    public void setAttributeValue(MTAttributeType attributeType, String value) {
        attributes.put(Long.toString(attributeType.getID()), value);
    }

    @Override
    public void save() {
        workspace.getRepository().save();
    }
}
