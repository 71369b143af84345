package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model: its header, its full form and its complete form with layers,
 * vertices and edges are this one object.
 */
public class Model implements MTCompleteModel {

    private long id;
    private String uuid;
    private String type;
    private Map<String, String> titles = new LinkedHashMap<>();
    private List<Layer> layers = new ArrayList<>();
    private List<Vertex> vertices = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    private transient Workspace workspace;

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
        return titles.get(workspace.getRepository().getCurrentLanguage().getID());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.put(((Language) language).getID(), title);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public ModelType getType() {
        return ExtensionFramework.getExtensionsHelper().getModelType(type);
    }

    @Override
    public MTCompleteModel load() {
        return this;
    }

    @Override
    public void save() {
        workspace.getRepository().save();
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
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
        Rectangle bounds = null;
        for (Vertex vertex : vertices) {
            bounds = union(bounds, vertex.getBounds());
            bounds = union(bounds, vertex.getLabelBounds());
        }
        for (Edge edge : edges) {
            for (Point point : edge.getPath().getControlPoints()) {
                bounds = union(bounds, new Rectangle(point));
            }
            bounds = union(bounds, edge.getLabelBounds());
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    private static Rectangle union(Rectangle bounds, Rectangle other) {
        return bounds == null ? other : bounds.union(other);
    }
}
