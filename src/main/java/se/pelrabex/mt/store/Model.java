/*
 * One object serves as the model's header, full form and complete form: load returns this, and
 * layers, vertices and edges are lists read from the repository file. After reading, link must run
 * to give the model its workspace and to link each vertex and edge back to it. Titles, new IDs and
 * saving all go through that workspace's repository. save writes the whole repository and then
 * tells store listeners, when the repository is open in a store.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model: its header, its full form and its complete form with layers,
 * vertices and edges are this one object.
 */
public class Model implements MTCompleteModel {

    private long id;
    private String uuid;
    private String type;
    private String referenceID;
    private String prefix;
    /**
     * User names allowed to read; an empty list lets every user read.
     */
    private List<String> readers = new ArrayList<>();
    private Date lastModified;
    private WorkflowState workflowState = WorkflowState.EDITABLE;
    private int revision = 1;
    /**
     * Language ID to title.
     */
    private Map<String, String> titles = new LinkedHashMap<>();
    private List<Layer> layers = new ArrayList<>();
    private List<Vertex> vertices = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    private transient Workspace workspace;

    Model() {
    }

    /**
     * A new model, with one layer.
     */
    Model(long id, String uuid, String type) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        // The new layer has a random UUID and is not a background layer, so addSymbol places
        // vertices on it.
        layers.add(new Layer(UUID.randomUUID().toString(), "Main"));
    }

    void link(Workspace workspace) {
        this.workspace = workspace;
        for (Vertex vertex : vertices) {
            vertex.link(this);
        }
        for (Edge edge : edges) {
            edge.link(this);
        }
    }

    Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Largest ID used by the model and its vertices and edges; for example, model 5, vertices 7
     * and 9 and edge 8 give 9.
     */
    long getLastID() {
        long last = id;
        for (Vertex vertex : vertices) {
            last = Math.max(last, vertex.getID());
        }
        for (Edge edge : edges) {
            last = Math.max(last, edge.getID());
        }
        return last;
    }

    String getReferenceID() {
        return referenceID;
    }

    String getPrefix() {
        return prefix;
    }

    /**
     * Linear scan that returns null when no layer has the UUID, as findVertex does for vertex IDs.
     */
    Layer findLayer(String layerUUID) {
        for (Layer layer : layers) {
            if (layer.getUUID().equals(layerUUID)) {
                return layer;
            }
        }
        return null;
    }

    Vertex findVertex(long vertexID) {
        for (Vertex vertex : vertices) {
            if (vertex.getID() == vertexID) {
                return vertex;
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        // Uses the store's current language, or the repository's first one when none is open;
        // returns null when the model has no title in that language.
        return titles.get(workspace.getRepository().getCurrentLanguage().getID());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        // Only Language instances are accepted; any other MTLanguage throws ClassCastException.
        titles.put(((Language) language).getID(), title);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTypeID() {
        return type;
    }

    @Override
    public ModelType getType() {
        ModelType modelType = ExtensionFramework.getExtensionsHelper().getModelType(type);
        // An unresolved type ID gives null rather than the UnknownModelType placeholder.
        return modelType instanceof UnknownModelType ? null : modelType;
    }

    @Override
    public MTCompleteModel load() {
        return this;
    }

    /**
     * Writes the repository and tells the store's listeners.
     */
    @Override
    public void save() {
        workspace.getRepository().save();
        // The store is null for a repository that was read but never opened, such as one from
        // readLocal; then only the file is written.
        if (workspace.getRepository().getStore() != null) {
            workspace.getRepository().getStore().fireModelChanged(this);
        }
    }

    /**
     * @return true if the model names no readers or names the user
     */
    @Override
    public boolean canUserRead(MTUser user) {
        return readers.isEmpty() || readers.contains(user.getUserName());
    }

    /**
     * @return write permission unless the model is approved
     */
    @Override
    public MTEditState getEditState() {
        // The lambda reads workflowState each time it is asked, so the returned state follows
        // later workflow changes.
        return () -> workflowState != WorkflowState.APPROVED;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    /**
     * Makes a new editable revision of the model.
     */
    void newRevision() {
        // Does not save; the caller must call save to keep the new revision.
        workflowState = WorkflowState.EDITABLE;
        revision++;
    }

    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
        Set<MTCompleteSymbol> symbols = new LinkedHashSet<>();
        // The LinkedHashSet keeps one entry when several vertices show the same symbol, in
        // first-seen order.
        vertices.forEach(vertex -> symbols.add(vertex.getSymbol()));
        return symbols;
    }

    @Override
    public void setLastModified(Date date) {
        lastModified = date;
    }

    @Override
    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return a vertex of the symbol on the first layer that is not the
     *         background
     */
    @Override
    public MTCompleteVertex addSymbol(MTSymbol symbol, Point location) {
        // Falls back to the first layer when every layer is a background layer, and throws when
        // the model has no layers.
        Layer layer = layers.stream().filter(l -> !l.isBackgroundLayer()).findFirst().orElse(layers.get(0));
        Vertex vertex = new Vertex(workspace.getRepository().nextID(), symbol.getID(), layer.getUUID(), location);
        vertex.link(this);
        insertVertex(vertex);
        return vertex;
    }

    @Override
    public void insertVertex(MTCompleteVertex vertex) {
        // The top z-order is taken before adding, so with orders 1 and 3 the vertex gets 4, even
        // when it is the vertex already at 3 being re-inserted. An empty model gives 1.
        long top = vertices.stream().mapToLong(Vertex::getZOrder).max().orElse(0);
        if (!vertices.contains(vertex)) {
            vertices.add((Vertex) vertex);
        }
        vertex.setZOrder((int) top + 1);
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
        // Read-only views of the live lists, so later changes to the model show through them.
        return Collections.unmodifiableList(layers);
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    @Override
    public Rectangle getBounds() {
        // Starts as null so that an empty model does not grow its bounds to take in the origin.
        Rectangle bounds = null;
        for (Vertex vertex : vertices) {
            bounds = union(bounds, vertex.getBounds());
            bounds = union(bounds, vertex.getLabelBounds());
        }
        for (Edge edge : edges) {
            for (Point point : edge.getPath().getControlPoints()) {
                // A zero-size rectangle at the point; union still takes it in, because its size is
                // not negative.
                bounds = union(bounds, new Rectangle(point));
            }
            bounds = union(bounds, edge.getLabelBounds());
        }
        // A model with no vertices or edges gives an empty rectangle at the origin.
        return bounds == null ? new Rectangle() : bounds;
    }

    private static Rectangle union(Rectangle bounds, Rectangle other) {
        return bounds == null ? other : bounds.union(other);
    }
}
