/*
 * Displays one modeling model in a scrolling canvas, painting a white background, grid dots when
 * the snap manager snaps this model, the model through a ModelRenderer, the view decorators, and
 * outlines round the selected vertices. The model listener revalidates and repaints the canvas on
 * model events, and the selection listener repaints on selection changes. Drawing after the grid
 * is in model coordinates, shifted by the margin. toView and toModel convert between the two for
 * callers. dispose removes both listeners.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.SnapManager;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * Shows a model through the model renderer, on the grid, with the selected
 * vertices marked.
 */
public class DefaultModelingView extends JPanel {

    private static final Color GRID = new Color(0xDDDDDD);
    private static final Color SELECTED = new Color(0x3070D0);

    private final Dimension grid;
    private final SnapManager snapManager;
    private final Insets margin;
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final MTRepository repository;
    private final JComponent canvas;
    private final ModelingModelListener modelListener;
    private final SelectionListener selectionListener;
    private ModelRenderer<Graphics2D> renderer;
    private DrawableRenderer<?> drawableRenderer;
    private List<ModelDecorator> decorators;
    private MTRemoteChangeHandler remoteChangeHandler;
    private final List<ViewDecorator> viewDecorators = new ArrayList<>();

    public DefaultModelingView(ShellImpl shell, Dimension grid, SnapManager snapManager, Insets margin,
            ModelRenderer<?> renderer, DrawableRenderer<?> drawableRenderer, DefaultModelingModel model,
            DefaultSelectionModel selectionModel, MTRepository repository, ResourceBundle bundle) {
        super(new BorderLayout());
        this.grid = grid;
        this.snapManager = snapManager;
        this.margin = margin;
        this.model = model;
        this.selectionModel = selectionModel;
        this.repository = repository;
        // Called before the canvas exists. It only stores the renderer and repaints this panel,
        // which is harmless before the panel is shown.
        setRenderer(renderer);
        this.drawableRenderer = drawableRenderer;
        // Registers this model with the snap manager, which paintModel later asks whether to draw
        // the grid.
        snapManager.addSnap(model.getModelData());
        canvas = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics so the translation, hints and stroke set in
                // paintModel don't leak into the Graphics Swing passes; paintModel disposes the
                // copy.
                paintModel((Graphics2D) g.create());
            }

            @Override
            public Dimension getPreferredSize() {
                // Sizes the canvas to reach the model's far edge plus both margins, so the scroll
                // pane can scroll to all of it. For example, bounds (20,30,400,300) with margins
                // of 10 give 440 by 350.
                Rectangle bounds = model.getModelData().getBounds();
                return new Dimension(bounds.x + bounds.width + margin.left + margin.right,
                        bounds.y + bounds.height + margin.top + margin.bottom);
            }
        };
        canvas.setFocusable(true);
        add(new JScrollPane(canvas), BorderLayout.CENTER);
        modelListener = event -> {
            // Revalidate makes the scroll pane pick up a changed preferred size when the model
            // grows or shrinks; repaint shows the new content.
            canvas.revalidate();
            canvas.repaint();
        };
        model.addModelingModelListener(modelListener);
        // A selection change doesn't alter the model's bounds, so a repaint alone is enough.
        selectionListener = selection -> canvas.repaint();
        selectionModel.addSelectionListener(selectionListener);
    }

    private void paintModel(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        MTCompleteModel data = model.getModelData();
        if (snapManager.isSnapping(data)) {
            g.setColor(GRID);
            // Draws one-pixel dots every grid step, starting at the margin so they line up with
            // model coordinate 0. With grid 10 by 10 and left margin 10, the dots sit at x = 10,
            // 20, 30 and so on across the whole canvas.
            for (int x = margin.left; x < canvas.getWidth(); x += grid.width) {
                for (int y = margin.top; y < canvas.getHeight(); y += grid.height) {
                    g.fillRect(x, y, 1, 1);
                }
            }
        }
        // From here on, drawing uses model coordinates, which is what the renderer, the view
        // decorators and the vertex bounds use.
        g.translate(margin.left, margin.top);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The renderer is fed the model, its layers, the store's current language and the
        // repository's current color scheme on every paint, so changes to any of them show on the
        // next repaint.
        renderer.setModel(data);
        renderer.setLayers(data.getLayers());
        renderer.setLanguages(Collections.singleton(ExtensionFramework.getStore().getCurrentLanguage()));
        renderer.setColorScheme(repository.getCurrentColorScheme());
        // Null means no model decorators were set; the renderer then keeps whatever decorators it
        // already had.
        if (decorators != null) {
            renderer.setDecorators(decorators);
        }
        renderer.render(g);
        // View decorators paint after the model, in list order, so they appear on top of it.
        for (ViewDecorator decorator : viewDecorators) {
            decorator.paint(g);
        }
        g.setColor(SELECTED);
        g.setStroke(new BasicStroke(2f));
        for (MTCompleteVertex vertex : selectionModel.getCurrentSelection().getVertices()) {
            Rectangle bounds = vertex.getBounds();
            // Outlines each selected vertex 3 px outside its bounds with a 2 px stroke. For
            // example, bounds (100,50,80,40) give a rectangle at (97,47), 86 by 46.
            g.drawRect(bounds.x - 3, bounds.y - 3, bounds.width + 6, bounds.height + 6);
        }
        g.dispose();
    }

    /**
     * @return the component the model is drawn on
     */
    public JComponent getViewComponent() {
        return canvas;
    }

    /**
     * Adds a decorator; decorators are painted over the model.
     */
    public void addViewDecorator(ViewDecorator decorator) {
        viewDecorators.add(decorator);
    }

    public List<ViewDecorator> getViewDecorators() {
        return viewDecorators;
    }

    /**
     * Shows the popup at the point of the model.
     */
    public void showPopup(BreakdownsPopup popup, Point point) {
        Point shown = toView(point);
        popup.show(canvas, shown.x, shown.y);
    }

    public Point toView(Point modelPoint) {
        // Adds the margin to a model point; toModel subtracts it, and the two are inverse.
        return new Point(modelPoint.x + margin.left, modelPoint.y + margin.top);
    }

    /**
     * @return the point of the model under the point of the view component
     */
    public Point toModel(Point viewPoint) {
        return new Point(viewPoint.x - margin.left, viewPoint.y - margin.top);
    }

    @SuppressWarnings("unchecked")
    public void setRenderer(ModelRenderer renderer) {
        // The raw renderer is stored as a ModelRenderer<Graphics2D> unchecked, so the caller must
        // pass one that renders to Graphics2D; paintModel calls render with a Graphics2D.
        this.renderer = renderer;
        repaint();
    }

    public void setDrawableRenderer(DrawableRenderer<?> drawableRenderer) {
        this.drawableRenderer = drawableRenderer;
    }

    public void setModelDecorators(List<ModelDecorator> decorators) {
        this.decorators = decorators;
        repaint();
    }

    public void setRemoteChangeHandler(MTRemoteChangeHandler remoteChangeHandler) {
        this.remoteChangeHandler = remoteChangeHandler;
    }

    public void dispose() {
        // Removes only what the constructor added to the model and the selection model.
        model.removeModelingModelListener(modelListener);
        selectionModel.removeSelectionListener(selectionListener);
    }
}
