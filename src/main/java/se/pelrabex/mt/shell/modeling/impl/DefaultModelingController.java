/*
 * Wires a modeling view's canvas to mouse, key and clipboard input and puts a toolbar of modeling
 * actions above it. The constructor registers three decorators in a fixed order, and presses,
 * moves and keys reach them in that order before the controller acts itself. A press that no
 * decorator takes selects the vertex under it or clears the selection. A popup trigger, on press
 * or release, opens a menu that builds a breakdown of the vertex there, or else of a nearby edge,
 * and opens it in the shell. Three setters also push their value into every decorator the view
 * holds at that moment.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * Turns the user's input on a modeling view into selections and commands: the
 * view's decorators get the mouse and keys first; a click selects the vertex
 * under it, the context menu makes breakdowns, Ctrl+C copies the model's
 * image.
 */
public class DefaultModelingController {

    /**
     * Supplies the breakdown menu's labels; a model type whose "ModelType." key is absent here is
     * shown by its raw ID.
     */
    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    private final ShellImpl shell;
    private final DefaultModelingModel model;
    private final DefaultModelingView view;
    private final DefaultSelectionModel selectionModel;
    private final DefaultBreakdownsModel breakdowns;
    /**
     * Held in a field so that dispose can remove the very adapter that was added as both mouse and
     * motion listener.
     */
    private final MouseAdapter mouse;
    private DrawableIconFactory drawableIconFactory;
    private List<EdgeRouter> edgeRouters;
    private List<ModelingLookAndFeel> lookAndFeels;
    private List<ModelListener> modelListeners;
    private List<ModelingActionProvider> actionProviders;
    private List<DrawableFactory> drawableFactories;
    private List<ModelingRules> modelingRules;
    private WidgetFactory widgetFactory;

    /**
     * Does all wiring at once, so the view must already hold its canvas component when this runs.
     */
    public DefaultModelingController(ShellImpl shell, DefaultModelingModel model, DefaultModelingView view,
            DefaultSelectionModel selectionModel, DrawableIconFactory drawableIconFactory, MTRepository repository,
            ModelingClipboardHandler clipboardHandler, DefaultBreakdownsModel breakdowns, ModelingActionGroup actionGroup) {
        this.shell = shell;
        this.model = model;
        this.view = view;
        this.selectionModel = selectionModel;
        this.breakdowns = breakdowns;
        // The action decorator gets the quick-draw one before both are added; the add order below
        // is the order in which they see every event: actions, info, then quick draw.
        ActionDecorator actions = new ActionDecorator(this, view);
        QuickDrawDecorator quickDraw = new QuickDrawDecorator(this, view);
        actions.setQuickDrawDecorator(quickDraw);
        view.addViewDecorator(actions);
        view.addViewDecorator(new InfoDecorator(this));
        view.addViewDecorator(quickDraw);
        // Runs after the three decorators are added, because the setter only reaches decorators
        // the view holds at the time of the call.
        setDrawableIconFactory(drawableIconFactory);
        JComponent canvas = view.getViewComponent();
        // One adapter handles press, release and move; points are converted to model coordinates
        // for decorators and lookups, while the popup menu is placed at the raw view point.
        mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Takes keyboard focus on every press, so that the key listener and the Ctrl+C
                // binding, which sits in the focused input map, receive keys afterwards.
                canvas.requestFocusInWindow();
                Point point = view.toModel(e.getPoint());
                // Popup triggers come on press on some platforms and on release on others, hence
                // the check here and in mouseReleased; a press that triggers skips the decorators
                // and the selection.
                if (e.isPopupTrigger()) {
                    showBreakdownMenu(e.getPoint(), point);
                    return;
                }
                // The first decorator that returns true claims the press; later decorators and the
                // selection step are skipped, and the canvas is repainted.
                for (ViewDecorator decorator : view.getViewDecorators()) {
                    if (decorator.mousePressed(point)) {
                        canvas.repaint();
                        return;
                    }
                }
                // Reached only when no decorator claimed the press: the vertex found becomes the
                // sole selection, and a miss (null) clears the selection.
                MTCompleteVertex vertex = model.getVertex(point, false, Collections.emptyList());
                selectionModel.select(vertex == null ? Collections.emptyList() : Collections.singletonList(vertex));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Unlike a triggering press, a triggering release still goes on to the decorators
                // below.
                if (e.isPopupTrigger()) {
                    showBreakdownMenu(e.getPoint(), view.toModel(e.getPoint()));
                }
                // Every decorator gets the release, whichever one claimed the press.
                view.getViewDecorators().forEach(decorator -> decorator.mouseReleased(view.toModel(e.getPoint())));
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                Point point = view.toModel(e.getPoint());
                // Every decorator hears the move, but only the first non-null cursor counts; when
                // all return null, setCursor(null) leaves the canvas showing its parent's cursor.
                Cursor cursor = null;
                for (ViewDecorator decorator : view.getViewDecorators()) {
                    decorator.mouseMoved(point);
                    cursor = cursor == null ? decorator.getCursor(point) : cursor;
                }
                canvas.setCursor(cursor);
                // Repaints on every move, whether or not any decorator changed.
                canvas.repaint();
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The boolean that keyPressed returns is ignored, so a key one decorator uses
                // still reaches the others.
                view.getViewDecorators().forEach(decorator -> decorator.keyPressed(e));
            }
        });
        // Ctrl+C hands the whole model data to the clipboard handler, not just the selection.
        canvas.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copy-image");
        canvas.getActionMap().put("copy-image", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clipboardHandler.copy(model.getModelData());
            }
        });
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (ModelingAction action : actionGroup.getModelingActions()) {
            // Toggle groups get JToggleButtons; the group's icon and name fill in only where the
            // action gives no icon or tooltip.
            AbstractButton button = actionGroup.isToggle() ? new JToggleButton(action.getAction())
                    : new JButton(action.getAction());
            if (button.getIcon() == null) {
                button.setIcon(actionGroup.getIcon());
            }
            if (button.getToolTipText() == null) {
                button.setToolTipText(actionGroup.getName());
            }
            toolBar.add(button);
        }
        // Puts the toolbar at the north edge, which assumes the view lays out its children with
        // BorderLayout.
        view.add(toolBar, BorderLayout.NORTH);
    }

    /**
     * Shows the menu that makes a breakdown of the vertex or edge at the
     * point of the model, of a model type the user picks.
     */
    private void showBreakdownMenu(Point viewPoint, Point point) {
        // The vertex wins: the edges are searched only when no vertex lies under the point.
        MTCompleteVertex vertex = model.getVertex(point, false, Collections.emptyList());
        MTCompleteEdge edge = vertex == null ? findEdge(point) : null;
        // Nothing under the pointer means no menu at all.
        if (vertex == null && edge == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        JMenu create = new JMenu(bundle.getString("DefaultModelingController.createBreakdown"));
        // One item per registered model type, labelled from the bundle key "ModelType." plus the
        // type's ID, or the bare ID when that key is absent.
        for (ModelType type : ExtensionFramework.getExtensionsHelper().getModelTypes()) {
            String key = "ModelType." + type.getID();
            // The listener captures the vertex or edge found now, so choosing an item later builds
            // the breakdown of that object and opens the result in the shell.
            create.add(bundle.containsKey(key) ? bundle.getString(key) : type.getID()).addActionListener(e ->
                    shell.open(vertex != null ? breakdowns.createBreakdown(type, vertex) : breakdowns.createBreakdown(type, edge)));
        }
        menu.add(create);
        // Uses the view point because the menu is positioned in the component's own coordinates,
        // not the model's.
        menu.show(view.getViewComponent(), viewPoint.x, viewPoint.y);
    }

    /**
     * @return an edge that passes near the point of the model, or null
     */
    private MTCompleteEdge findEdge(Point point) {
        // Returns the first edge, in the model's order, that has a control-point segment less than
        // 5 model units from the point. For segment (0,0)-(10,0), point (5,3) is 3 away and hits,
        // while point (5,5) is exactly 5 away and misses. An edge with fewer than two control
        // points has no segment and never matches.
        for (MTCompleteEdge edge : model.getModelData().getEdges()) {
            List<Point> points = edge.getPath().getControlPoints();
            for (int i = 1; i < points.size(); i++) {
                if (Line2D.ptSegDist(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y,
                        point.x, point.y) < 5) {
                    return edge;
                }
            }
        }
        return null;
    }

    public DefaultModelingModel getModel() {
        return model;
    }

    public ShellImpl getShell() {
        return shell;
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return drawableIconFactory;
    }

    /**
     * Reaches only decorators the view holds now; a decorator added later does not get the
     * factory.
     */
    public void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        this.drawableIconFactory = drawableIconFactory;
        view.getViewDecorators().forEach(decorator -> decorator.setIconFactory(drawableIconFactory));
    }

    public void setEdgeRouters(List<EdgeRouter> edgeRouters) {
        this.edgeRouters = edgeRouters;
    }

    /**
     * Like the icon factory, passed on to each decorator the view holds now.
     */
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
        this.lookAndFeels = lookAndFeels;
        view.getViewDecorators().forEach(decorator -> decorator.setLookAndFeels(lookAndFeels));
    }

    public void setModelListeners(List<ModelListener> modelListeners) {
        this.modelListeners = modelListeners;
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        this.actionProviders = actionProviders;
    }

    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        this.drawableFactories = drawableFactories;
    }

    /**
     * Also passed on to each decorator the view holds now.
     */
    public void setModelingRules(List<ModelingRules> modelingRules) {
        this.modelingRules = modelingRules;
        view.getViewDecorators().forEach(decorator -> decorator.setModelingRules(modelingRules));
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    /**
     * Detaches the adapter from both the mouse and motion events of the canvas.
     */
    public void dispose() {
        view.getViewComponent().removeMouseListener(mouse);
        view.getViewComponent().removeMouseMotionListener(mouse);
    }
}
