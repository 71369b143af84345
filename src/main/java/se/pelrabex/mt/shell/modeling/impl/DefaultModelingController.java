package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * Turns the user's input on a modeling view into selections and commands: a
 * click selects the vertex under it, Ctrl+C copies the model's image.
 */
public class DefaultModelingController {

    private final DefaultModelingModel model;
    private final DefaultModelingView view;
    private final DefaultSelectionModel selectionModel;
    private final MouseAdapter mouse;
    private DrawableIconFactory drawableIconFactory;
    private List<EdgeRouter> edgeRouters;
    private List<ModelingLookAndFeel> lookAndFeels;
    private List<ModelListener> modelListeners;
    private List<ModelingActionProvider> actionProviders;
    private List<DrawableFactory> drawableFactories;
    private List<ModelingRules> modelingRules;
    private WidgetFactory widgetFactory;

    public DefaultModelingController(ShellImpl shell, DefaultModelingModel model, DefaultModelingView view,
            DefaultSelectionModel selectionModel, DrawableIconFactory drawableIconFactory, MTRepository repository,
            ModelingClipboardHandler clipboardHandler, DefaultBreakdownsModel breakdowns, ModelingActionGroup actionGroup) {
        this.model = model;
        this.view = view;
        this.selectionModel = selectionModel;
        this.drawableIconFactory = drawableIconFactory;
        JComponent canvas = view.getViewComponent();
        mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
                MTCompleteVertex vertex = getVertex(view.toModel(e.getPoint()));
                selectionModel.select(vertex == null ? Collections.emptyList() : Collections.singletonList(vertex));
            }
        };
        canvas.addMouseListener(mouse);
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
            JToggleButton button = new JToggleButton(action.getAction());
            button.setIcon(actionGroup.getIcon());
            button.setToolTipText(actionGroup.getName());
            toolBar.add(button);
        }
        view.add(toolBar, BorderLayout.NORTH);
    }

    /**
     * @return the topmost vertex at the point of the model, or null
     */
    public MTCompleteVertex getVertex(Point point) {
        List<MTCompleteVertex> vertices = new ArrayList<>(model.getModelData().getVertices());
        vertices.sort(Comparator.comparingLong(MTCompleteVertex::getZOrder).reversed());
        for (MTCompleteVertex vertex : vertices) {
            if (vertex.getBounds().contains(point)) {
                return vertex;
            }
        }
        return null;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return drawableIconFactory;
    }

    public void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        this.drawableIconFactory = drawableIconFactory;
    }

    public void setEdgeRouters(List<EdgeRouter> edgeRouters) {
        this.edgeRouters = edgeRouters;
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
        this.lookAndFeels = lookAndFeels;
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

    public void setModelingRules(List<ModelingRules> modelingRules) {
        this.modelingRules = modelingRules;
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    public void dispose() {
        view.getViewComponent().removeMouseListener(mouse);
    }
}
