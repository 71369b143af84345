/*
 * Shared base for exporters that draw a model onto a render target of type T and write it out as
 * an image. Subclasses supply the Map-based write and createRenderer. The Properties-based write
 * converts its input and delegates to them. render configures a renderer with the model, the
 * visible layers, one language, the current repository's color scheme and the enabled decorators,
 * then draws into the target. getModelSize measures the drawing so subclasses can size their
 * output.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

public abstract class AbstractImageExporter<T> implements ModelImageExporter {
    @Override
    abstract public FileNameExtensionFilter getFilter();

    public abstract void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<String, Object> properties) throws IOException;

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException {
        Map<String,Object> newProperties = new HashMap<>();
        // stringPropertyNames includes defaults but only entries whose key and value are both
        // strings, so any other entry is left out of the copy.
        properties.stringPropertyNames().forEach(key -> newProperties.put(key, properties.getProperty(key)));
        
        write(model, language, out, newProperties);
    }
    
    protected void render(MTCompleteModel model, MTLanguage language, T target, Map<String, Object> properties) throws IOException {
    
        // Fails with a NullPointerException before any renderer is created or configured.
        Objects.requireNonNull(model, "model can not be null");
        Objects.requireNonNull(language, "language can not be null");
        
        MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
    
        ModelRenderer<T> renderer = createRenderer(properties);
        renderer.setModel(model);
        renderer.setLayers(getVisibleLayers(model, properties));
        renderer.setLanguages(Collections.singleton(language));
        renderer.setColorScheme(currentRepository.getCurrentColorScheme());
        // Decorators are only replaced when a disabledDecorators property is present; otherwise
        // the renderer keeps whatever it had.
        updateDecorators(renderer, properties);

        renderer.render(target);
    }

    protected abstract ModelRenderer<T> createRenderer(Map<String, Object> properties);

    /**
     * Looks up the registered RendererService and its flavor for the given MIME type and target
     * class. If either is missing, it logs at SEVERE and returns null.
     */
    protected static <C> ModelRenderer<C> createRenderer(String mimeType, Class<C> cls) {
        RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
        if (rs == null) {
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE, "No renderer service is registered");
            return null;
        }
        
        RendererFlavor flavor = rs.getFlavor(mimeType, cls);
        if (flavor == null) {
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE, "No renderer found for flavor: flavor");
            return null;
        }
        
        return rs.createModelRenderer(flavor);
    }

    protected static Dimension getModelSize(MTCompleteModel model) {
        return getModelSize(model, model.getLayers());
    }

    /**
     * The extent is the largest right and bottom edge among shown vertices, vertex labels, edge
     * control points and edge labels, measured from the origin and never under 20. For example, a
     * vertex at x=100 with width 50 gives a width of 150; with nothing shown the result is 20x20.
     */
    protected static Dimension getModelSize(MTCompleteModel model, Collection<MTCompleteLayer> layers) {
        
        int maxX 	= 20;
        int maxY 	= 20;

        // Vertices on a background layer always count, whatever layers are passed.
        Predicate<MTCompleteVertex> showVertex = v -> 
                v.getLayer().isBackgroundLayer() || layers.contains(v.getLayer());

        for (MTCompleteVertex vertex : model.getVertices().stream().filter(showVertex).collect(Collectors.toList())) {
            Rectangle bounds = vertex.getBounds();
            if (bounds.x + bounds.width  > maxX)
                maxX = bounds.x + bounds.width;
            if (bounds.y + bounds.height  > maxY)
                maxY = bounds.y + bounds.height;
            bounds = vertex.getLabelBounds();
            if (bounds.x + bounds.width  > maxX)
                maxX = bounds.x + bounds.width;
            if (bounds.y + bounds.height  > maxY)
                maxY = bounds.y + bounds.height;
        }

        // An edge counts only when both of its endpoints are shown.
        Predicate<MTCompleteEdge> showEdge  = e -> showVertex.test(e.getFrom()) && showVertex.test(e.getTo());

        for (MTCompleteEdge edge : model.getEdges().stream().filter(showEdge).collect(Collectors.toList())) {
            for (Point p : edge.getPath().getControlPoints()) {
                if (p.x > maxX)
                    maxX = p.x;
                if (p.y > maxY)
                    maxY = p.y;
            }
            Rectangle bounds = edge.getLabelBounds();
            if (bounds.x + bounds.width  > maxX)
                maxX = bounds.x + bounds.width;
            if (bounds.y + bounds.height  > maxY)
                maxY = bounds.y + bounds.height;
        }

        return new Dimension(maxX, maxY);
    }

    protected Collection<MTCompleteLayer> getVisibleLayers(MTCompleteModel model, Map<String, Object> props) {
        Collection<MTCompleteLayer> result = new ArrayList<>();
        
        // visibleLayers is a colon-separated list of layer type UUIDs. For example, "u1:u2" keeps
        // layers whose type UUID is exactly u1 or u2, plus every background layer. Null props, a
        // missing key or an empty value select all layers.
        String layersProperty = props == null ? null : Objects.toString(props.get("visibleLayers"), null);
        if (layersProperty == null || layersProperty.isEmpty()) {
            result.addAll(model.getLayers());
        } else {
            Collection<String> included = Arrays.asList(layersProperty.split(":"));
            for (MTCompleteLayer layer : model.getLayers()) {
                if (layer.isBackgroundLayer() || included.contains(layer.getLayerType().getUUID())) {
                    result.add(layer);
                }
            }
        }
        
        return result;
    }
    
    private void updateDecorators(ModelRenderer renderer, Map<String, Object> props) {
        String disabled = Objects.toString(props.get("disabledDecorators"), null);
        if (disabled != null) {
            List<ModelDecorator> decorators = ExtensionFramework.getServices(ModelDecorator.class);
            Iterator<ModelDecorator> it = decorators.iterator();
            while (it.hasNext()) {
                // Matching is by substring: a decorator is dropped when its UUID text appears
                // anywhere in the property value, so any separator between UUIDs works.
                if (disabled.contains(it.next().getUUID().toString())) {
                    it.remove();
                }
            }
            renderer.setDecorators(decorators);
        }
    }
}
