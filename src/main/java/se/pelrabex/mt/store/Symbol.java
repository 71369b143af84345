/*
 * Holds a symbol's persisted data (titles keyed by language id, attribute values keyed by
 * attribute type id, breakdown model UUIDs, documents) and resolves everything else through the
 * Workspace set by link. Type and variant are looked up by id in the extension framework on every
 * call instead of being stored as objects. link must run before any method that reaches the
 * workspace, such as titles in the current language, attributes, edges, breakdown headers,
 * revisions or save, or that call throws NullPointerException. Setters change memory only; save
 * writes the whole repository and then notifies the store.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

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
    /**
     * Keys are the ids returned by Language.getID; the LinkedHashMap keeps insertion order.
     */
    private Map<String, String> titles = new LinkedHashMap<>();
    /**
     * Keys are attribute type ids written with Long.toString, so id 42 is stored under "42";
     * getAttributes parses them back to longs.
     */
    private Map<String, String> attributes = new LinkedHashMap<>();
    private List<String> breakdowns = new ArrayList<>();
    /**
     * A new symbol starts editable at revision 1, and only APPROVED counts as locked.
     */
    private WorkflowState workflowState = WorkflowState.EDITABLE;
    private int revision = 1;
    private List<String> documents = new ArrayList<>();
    private Map<String, List<String>> extensionDocuments = new LinkedHashMap<>();

    /**
     * Transient, so it is not persisted; Workspace.link sets it again after loading.
     */
    private transient Workspace workspace;

    void link(Workspace workspace) {
        this.workspace = workspace;
    }

    List<String> getBreakdowns() {
        return breakdowns;
    }

    @Override
    public SymbolType getType() {
        return ExtensionFramework.getExtensionsHelper().getSymbolType(type);
    }

    @Override
    public SymbolVariant getVariant() {
        return ExtensionFramework.getExtensionsHelper().getSymbolVariant(getType(), variant);
    }

    @Override
    public String getTitle() {
        return getTitle(workspace.getRepository().getCurrentLanguage());
    }

    @Override
    public boolean isRevisionLocked() {
        return workflowState == WorkflowState.APPROVED;
    }

    /**
     * @return the operation that makes a new editable revision of the symbol
     *         and of the approved models of the workspace that hold it
     */
    @Override
    public MTRevisionOperation createRevision() {
        // The approved models that hold this symbol are collected when the operation is created,
        // so a model approved afterwards is not part of it.
        List<MTModel> locked = new ArrayList<>();
        for (MTModelHeader header : workspace.findModelHeaders()) {
            Model model = (Model) header;
            // Symbol does not override equals, so contains matches this very instance.
            if (model.getWorkflowState() == WorkflowState.APPROVED && model.getSymbols().contains(this)) {
                locked.add(model);
            }
        }
        return new MTRevisionOperation() {
            @Override
            public boolean hasLocks() {
                return isRevisionLocked();
            }

            @Override
            public Collection<MTModel> getModels() {
                return locked;
            }

            @Override
            public void performOperation(String comment) {
                // The comment is not used: the symbol is unlocked, its revision goes up by one (3
                // becomes 4), each collected model gets a new revision, and a single save writes
                // it all.
                workflowState = WorkflowState.EDITABLE;
                revision++;
                locked.forEach(model -> ((Model) model).newRevision());
                save();
            }
        };
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        return new ArrayList<>(breakdowns);
    }

    /**
     * @return the values the symbol holds that pass the filter
     */
    @Override
    public Collection<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        List<MTAttribute> values = new ArrayList<>();
        attributes.forEach((id, value) -> {
            // Each stored key is parsed back to a long, and a non-numeric key throws
            // NumberFormatException; a type the repository no longer knows comes back null and is
            // dropped before the filter sees it.
            AttributeType attributeType = workspace.getRepository().findAttributeType(Long.parseLong(id));
            MTAttribute attribute = new MTAttribute() {
                @Override
                public MTAttributeType getType() {
                    return attributeType;
                }

                @Override
                public boolean isEmpty() {
                    // A value counts as empty when it is null or has no characters.
                    return value == null || value.isEmpty();
                }
            };
            if (attributeType != null && filter.test(attribute)) {
                values.add(attribute);
            }
        });
        return values;
    }

    @Override
    public Collection<String> getConnectedDocuments() {
        return new ArrayList<>(documents);
    }

    @Override
    public Iterable<String> getExtensionDocumentProviders() {
        return new ArrayList<>(extensionDocuments.keySet());
    }

    @Override
    public Collection<String> getExtensionDocuments(String provider) {
        // An unknown provider yields an empty list, and the result is a copy, so callers cannot
        // change the stored map.
        return new ArrayList<>(extensionDocuments.getOrDefault(provider, new ArrayList<>()));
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
        // Returns null when the symbol has no title in that language; the cast requires the
        // store's own Language class.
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
            // An edge is counted once even if both of its ends are this symbol.
            if (edge.getFromSymbolID() == id || edge.getToSymbolID() == id) {
                edgeIDs.add(edge.getID());
            }
        }
        return edgeIDs;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        // The result follows the workspace's model order, not the order of breakdowns, and UUIDs
        // with no matching model are skipped.
        return workspace.findModels(breakdowns);
    }

    @Override
    public String getAttributeValue(MTAttributeType attributeType) {
        // Uses the same Long.toString key as setAttributeValue and returns null when no value is
        // set.
        return attributes.get(Long.toString(attributeType.getID()));
    }

    @Override
    public void setAttributeValue(MTAttributeType attributeType, String value) {
        attributes.put(Long.toString(attributeType.getID()), value);
    }

    /**
     * Writes the repository and tells the store's symbol listeners.
     */
    @Override
    public void save() {
        workspace.getRepository().save();
        // A repository without a store is only written, and no listener is told.
        if (workspace.getRepository().getStore() != null) {
            workspace.getRepository().getStore().fireSymbolChanged(this);
        }
    }
}
