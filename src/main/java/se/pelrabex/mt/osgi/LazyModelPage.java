/*
 * Presents one model as a page whose complete model is loaded on a background thread and whose
 * modeling UI (model, selection, view, controller, optional attribute table) is built only once
 * the model has loaded, the page is selected and the shell is in modeling mode. load() and the
 * binder's page-selection callback both call loadUI(), so whichever happens last builds the UI.
 * Until then, every setter and add/remove method records its input in fields, lists or the
 * TypeMap, and setUILoaded() replays them onto the new components. Afterwards the same methods
 * push changes straight to the live components and keep the records current. Title changes reach
 * the shell through ChangeListeners, fed by the store listener before the UI exists and by the
 * modeling model listener after.
 */
package se.pelrabex.mt.osgi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.shell.modeling.impl.AttributeView;
import se.pelrabex.mt.shell.modeling.impl.DefaultBreakdownsModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.usagemonitor.UsageMonitor;

/**
 * {@link Page} for a model. The model is loaded in the background and
 * the modeling UI is built first when the page is activated.
 * 
 */
public class LazyModelPage implements Page<MTModelHeader> {
    
    /**
     * Static, so the attribute-table preference is shared by every page in the JVM; loadUI reads
     * it to decide whether a newly built page starts with the table shown.
     */
    static boolean maximizeViewPane = true;
    private final MTModelHeader mtModel;
    private final Binder binder;
    private final ShellImpl shell;
    private final MTStore store;
    private final Map<ModelType, AttributeFilter> attributeFilters;
    private final AttributeEventHandler attributeEventHandler;
    private final ResourceBundle langBundle;
    /**
     * Icons by pixel size; getIcon returns null for any size other than 16, 24 or 32.
     */
    private final Map<Integer, Icon> iconMap;
    /**
     * The 24-pixel icon, which load() switches to its loaded state when the background load
     * finishes, whether or not it succeeded.
     */
    private final LazyModelPageIcon lazyIcon;
    private final JComponent viewContainer;
    /**
     * Extension lists keyed by their element class, kept so they can be replayed into the
     * controller, view and model when the UI is built.
     */
    private final TypeMap dependencies;
    /**
     * Recorded selection listeners; replayed into the selection model by setUILoaded and kept in
     * step afterwards.
     */
    private final List<SelectionListener> selectionListeners;
    /**
     * Callbacks waiting for the UI to be built; run once and cleared by setUILoaded.
     */
    private final List<Consumer<? super ModelingModel>> activationListeners;
    // Used when there is no renderer service.
    private final MissingRendererModelRenderer noModelRenderer;
    private final MissingRendererDrawableRenderer noDrawableRenderer;
    private final List<AttributePresenter<?>> attributePresenters;
    private final List<AttributeEditor> attributeEditors;
    private final List<AttributeDataType> attributeDataTypes;
    private final List<AttributeAggregator> attributeAggregators;
    private final EventListenerList changeListenerList;
    /**
     * Keeps the title and page lifetime in step with the store only while the UI is not loaded;
     * titleChangeListener takes over after that.
     */
    private final MTModelStoreListener unloadedTitleChangeListener;
    private final ModelingModelListener titleChangeListener;
    private final BinderListener pageActivatedListener;
    /**
     * Starts as the header's title and is replaced only through setTitle, which also notifies the
     * change listeners.
     */
    private String title;
    private WidgetFactory widgetFactory;
    private DrawableIconFactory drawableIconFactory;
    private RendererService rendererService;
    private MTRemoteChangeHandler remoteChangeHandler;
    /**
     * True while the binder has this page selected; loadUI builds nothing while it is false.
     */
    private boolean active;
    /**
     * Set only at the end of setUILoaded; every method that touches the modeling components checks
     * it first.
     */
    private boolean uiLoaded;
    /**
     * Null until a background load returns a non-null model; isLoaded() is simply this field being
     * non-null.
     */
    private LoadResult loadResult;
    private DefaultSelectionModel selectionModel;
    /**
     * Created in loadUI but placed in viewContainer only while the attribute table is shown.
     */
    private JSplitPane splitPane;
    private DefaultModelingModel modelingModel;
    private DefaultModelingView modelingView;
    private DefaultModelingController modelingController;
    private ActionListener toggleMaximizeViewArea;
    /**
     * Created lazily on the first toggle of the attribute table, so it stays null on pages where
     * the table was never opened.
     */
    private AttributeView bottomView;
    private AttributeFilter attributeFilter;
    private Action sharedToggleMaximizeViewAreaAction;
    private ImageRendererUtil imageRenderer;
    
    /**
     * Every argument must be non-null, so a null renderer service can only arrive later through
     * setRendererService. Construction loads no model; it only prepares caches and icons and
     * registers with the binder and the model store, and dispose() undoes those two registrations.
     */
    public LazyModelPage(MTModelHeader modelHeader, Binder binder, ShellImpl shell,
                         MTStore store, Map<ModelType, AttributeFilter> attributeFilters,
                         AttributeEventHandler attributeEventHandler, WidgetFactory widgetFactory,
                         DrawableIconFactory drawableIconFactory, RendererService rendererService,
                         ResourceBundle langBundle) {
        Objects.requireNonNull(modelHeader);
        Objects.requireNonNull(binder);
        Objects.requireNonNull(shell);
        Objects.requireNonNull(store);
        Objects.requireNonNull(attributeFilters);
        Objects.requireNonNull(attributeEventHandler);
        Objects.requireNonNull(widgetFactory);
        Objects.requireNonNull(drawableIconFactory);
        Objects.requireNonNull(rendererService);
        Objects.requireNonNull(langBundle);
        this.mtModel = modelHeader;
        this.title = mtModel.getTitle();
        this.binder = binder;
        this.shell = shell;
        this.store = store;
        this.attributeFilters = attributeFilters;
        this.attributeEventHandler = attributeEventHandler;
        this.widgetFactory = widgetFactory;
        this.drawableIconFactory = drawableIconFactory;
        this.rendererService = rendererService;
        this.langBundle = langBundle;
        iconMap = new HashMap<>();
        lazyIcon = new LazyModelPageIcon(mtModel.getTypeID(), 24);
        viewContainer = new JPanel();
        dependencies = new TypeMap();
        selectionListeners = new ArrayList<>();
        activationListeners = new ArrayList<>();
        noModelRenderer = new MissingRendererModelRenderer(langBundle);
        noDrawableRenderer = new MissingRendererDrawableRenderer();
        attributePresenters = new ArrayList<>();
        attributeEditors = new ArrayList<>();
        attributeDataTypes = new ArrayList<>();
        attributeAggregators = new ArrayList<>();
        changeListenerList = new EventListenerList();
        unloadedTitleChangeListener = new MTModelStoreAdapter() {
            
            public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                // Store events may arrive off the EDT, so the check and the close run later on the
                // EDT, where uiLoaded and the shell are read.
                SwingUtilities.invokeLater(() -> {
                    if (!uiLoaded && modelUUID.equals(mtModel.getUUID())) {
                        shell.close(mtModel);
                    }
                });
            }
            
            public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
                SwingUtilities.invokeLater(() -> {
                    // Compares with equals and also checks the title, so events for other models,
                    // or changes that leave the title alone, do not fire a change.
                    if (!uiLoaded && model.equals(LazyModelPage.this.mtModel)
                        && !LazyModelPage.this.title.equals(model.getTitle())) {
                        setTitle(model.getTitle());
                    }
                });
            }
        };
        titleChangeListener = new ModelingModelAdapter() {
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                // The modelingModel and model-data checks keep a removal event arriving after
                // dispose or before the model is set from causing a null dereference.
                if (evt.getID() == ModelingModelEvent.MODEL_REMOVED
                    && modelingModel != null && modelingModel.getModelData() != null) {
                    shell.close(modelingModel.getModelData());
                }
                if (evt.getID() == ModelingModelEvent.TITLE_CHANGED) {
                    String newTitle = evt.getSource().getModelData().getTitle();
                    if (!title.equals(newTitle)) {
                        setTitle(newTitle);
                    }
                }
            }
        };
        pageActivatedListener = new BinderAdapter() {
            @Override
            public void pageSelected(BinderEvent evt) {
                // Compares by identity, so selecting any other page marks this one inactive;
                // selecting this page retries loadUI, which is a no-op until the model has loaded.
                if (evt.getPage() == LazyModelPage.this) {
                    active = true;
                    loadUI();
                } else {
                    active = false;
                }
            }
        };
        active = false;
        uiLoaded = false;
        // The 16 and 32 pixel icons are fixed per model type id, while the 24 pixel slot holds
        // lazyIcon so it can show loading state.
        iconMap.put(16, new HiDpiIcon("icon:model/16/" + mtModel.getTypeID()));
        iconMap.put(24, lazyIcon);
        iconMap.put(32, new HiDpiIcon("icon:model/32/" + mtModel.getTypeID()));
        binder.addBinderListener(pageActivatedListener);
        store.getModelStore().addMTModelStoreListener(unloadedTitleChangeListener);
    }

    /**
     * Load the model, but without blocking the EDT. Returns a future that
     * completes when the model is loaded
     * 
     * @return a future that completes when loading has finished
     */
    public CompletableFuture<Void> load() {
        // Throws IllegalStateException off the EDT, because load() reads loadResult and starts a
        // SwingWorker whose done() touches Swing state.
        edt();
        CompletableFuture<Void> result = new CompletableFuture<>();
        // A page that already has its model completes at once without starting a second worker.
        if (isLoaded()) {
            result.complete(null);
        } else {
            SwingWorker<LoadResult, Void> worker = new SwingWorker<LoadResult, Void>() {
                @Override
                protected LoadResult doInBackground() {
                    // Runs on a worker thread; loadModel catches load failures itself and returns
                    // a LoadResult with a null model rather than throwing.
                    return loadModel(mtModel);
                }

                @Override
                protected void done() {
                    // done() runs on the EDT, so the icon and loadResult can be touched here
                    // without synchronisation.
                    lazyIcon.setLoaded();
                    try {
                        loadResult = get();
                        // A null model means the load failed or returned nothing. Resetting
                        // loadResult to null keeps isLoaded() false, so a later load() call starts
                        // a fresh attempt.
                        if (loadResult.model == null) {
                            String errorString = String.format("Trying to load model with id=%d returned null.",
                                        loadResult.id);
                            Logger.getLogger(LazyModelPage.class.getName()).
                                log(Level.WARNING, errorString);
                            loadResult = null;
                        } else {
                            // Builds the UI at once if this page is already active; otherwise the
                            // next page selection builds it.
                            loadUI();
                        }
                        result.complete(null);
                    } catch (Exception ex) {
                        result.completeExceptionally(ex);
                    }
                }
            };
            worker.execute();
        }
        return result;
    }
    
    /**
     * Must run on the EDT. Runs the callback at once when the UI exists; otherwise queues it so
     * setUILoaded can call it with the new modeling model.
     */
    public void onActivate(Consumer<? super ModelingModel> activationListener) {
        edt();
        if (uiLoaded) {
            activationListener.accept(modelingModel);
        } else {
            activationListeners.add(activationListener);
        }
    }
    
    public ModelType getModelType() {
        return mtModel.getType();
    }

    @Override
    public MTModelHeader getContent() {
        // Once loaded, callers get the complete model object instead of the lightweight header the
        // page was created with.
        if (isLoaded() && loadResult.model != null) {
            return loadResult.model;
        } else {
            return mtModel;
        }
    }

    @Override
    public JComponent getComponent() {
        return viewContainer;
    }

    /**
     * Always closable and always saved; the save callable does nothing and returns true.
     */
    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        return () -> {
            return true;
        };
    }

    @Override
    public void dispose() {
        // Only a built UI has snap data, view, controller, model listeners and a shared menu item
        // to release. The recorded lists and listeners below are cleared in every case.
        if (uiLoaded) {
            shell.getSnapManager().removeSnap(loadResult.model);
            modelingView.dispose();
            if (bottomView != null) {
                bottomView.dispose();
            }
            modelingController.dispose();
            modelingModel.dispose();
            store.removeLanguageListener(modelingModel);
            modelingModel.removeModelingModelListener(titleChangeListener);
            // Removes the shared menu entry by the same id and listener used to add it in loadUI.
            shell.getShellActions().removeSharedMenuItem("view-model-matrix",
                                                         toggleMaximizeViewArea);
        }
        dependencies.clear();
        selectionListeners.clear();
        activationListeners.clear();
        attributePresenters.clear();
        attributeEditors.clear();
        attributeDataTypes.clear();
        attributeAggregators.clear();
        binder.removeBinderListener(pageActivatedListener);
        store.getModelStore().removeMTModelStoreListener(unloadedTitleChangeListener);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getIcon(int dimension) {
        // Looks up the map filled in the constructor, so only 16, 24 and 32 give an icon.
        return iconMap.get(dimension);
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        changeListenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        changeListenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void setLanguage(MTLanguage language) {
        // Before the UI exists there is no image renderer; loadUI creates it with the store's
        // current language.
        if (uiLoaded) {
            imageRenderer.setLanguage(language);
        }
    }
    
    /**
     * Always returns true. The handler is stored either way so that setUILoaded can pass it to a
     * view built later.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        if (uiLoaded) {
            modelingView.setRemoteChangeHandler(handler);
        }
        remoteChangeHandler = handler;
        return true;
    }
    
    /**
     * Returns null until the UI is built, since no selection model exists before then.
     */
    public Selection getCurrentSelection() {
        if (uiLoaded) {
            return selectionModel.getCurrentSelection();
        } else {
            return null;
        }
    }
    
    /**
     * Added both to the live model and to the recorded list, so the list always matches the
     * registered listeners.
     */
    public void addSelectionListener(SelectionListener l) {
        if (uiLoaded) {
            selectionModel.addSelectionListener(l);
        }
        selectionListeners.add(l);
    }
    
    public void removeSelectionListener(SelectionListener l) {
        if (uiLoaded) {
            selectionModel.removeSelectionListener(l);
        }
        selectionListeners.remove(l);
    }
    
    /**
     * Like the setters below it: pushes the list to the live controller if the UI exists and
     * always records it in dependencies for setUILoaded to replay.
     */
    public void setEdgeRouters(List<EdgeRouter> routers) {
        if (uiLoaded) {
            modelingController.setEdgeRouters(routers);
        }
        dependencies.put(EdgeRouter.class, routers);
    }
    
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
        if (uiLoaded) {
            modelingController.setModelingLookAndFeels(lookAndFeels);
        }
        dependencies.put(ModelingLookAndFeel.class, lookAndFeels);
    }
    
    public void setModelListeners(List<ModelListener> listeners) {
        if (uiLoaded) {
            modelingController.setModelListeners(listeners);
        }
        dependencies.put(ModelListener.class, listeners);
    }
    
    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        if (uiLoaded) {
            modelingController.setActionProviders(actionProviders);
        }
        dependencies.put(ModelingActionProvider.class, actionProviders);
    }
    
    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        if (uiLoaded) {
            modelingController.setDrawableFactories(drawableFactories);
        }
        dependencies.put(DrawableFactory.class, drawableFactories);
    }
    
    public void setModelingRules(List<ModelingRules> modelingRules) {
        if (uiLoaded) {
            modelingController.setModelingRules(modelingRules);
        }
        dependencies.put(ModelingRules.class, modelingRules);
    }
    
    public void setModelDecorators(List<ModelDecorator> modelDecorators) {
        if (uiLoaded) {
            modelingView.setModelDecorators(modelDecorators);
        }
        dependencies.put(ModelDecorator.class, modelDecorators);
    }
    
    /**
     * The field is set first because getModelRenderer and getDrawableRenderer read it. A null
     * service falls back to the placeholder renderers.
     */
    public void setRendererService(RendererService rendererService) {
        this.rendererService = rendererService;
        if (uiLoaded) {
            ModelRenderer renderer = getModelRenderer();
            modelingView.setRenderer(renderer);
            imageRenderer.setRenderer(renderer);
            DrawableRenderer<?> drenderer = getDrawableRenderer();
            modelingView.setDrawableRenderer(drenderer);
        }
    }
    
    public void setWidgetFactory(WidgetFactory widgetFactory) {
        if (uiLoaded) {
            modelingController.setWidgetFactory(widgetFactory);
        }
        this.widgetFactory = widgetFactory;
    }
    
    public void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        if (uiLoaded) {
            modelingController.setDrawableIconFactory(drawableIconFactory);
        }
        this.drawableIconFactory = drawableIconFactory;
    }
    
    /**
     * The model extensions are also read by loadUI when it constructs the DefaultModelingModel,
     * before setUILoaded sets them again.
     */
    public void setModelExtensions(List<ModelExtension> modelExtensions) {
        if (uiLoaded) {
            modelingModel.setModelExtensions(modelExtensions);
        }
        dependencies.put(ModelExtension.class, modelExtensions);
    }
    
    /**
     * The attribute view only exists once the table has been opened; until then the recorded list
     * is the only copy, and toggleMaximizeViewPane replays it.
     */
    public void addAttributePresenter(AttributePresenter<?> attributePresenter) {
        if (uiLoaded && bottomView != null) {
            bottomView.addPresenter(attributePresenter);
        }
        attributePresenters.add(attributePresenter);
    }
    
    public void removeAttributePresenter(AttributePresenter<?> attributePresenter) {
        if (uiLoaded && bottomView != null) {
            bottomView.removePresenter(attributePresenter);
        }
        attributePresenters.remove(attributePresenter);
    }

    public void addAttributeEditor(AttributeEditor attributeEditor) {
        if (uiLoaded && bottomView != null) {
            bottomView.addEditor(attributeEditor);
        }
        attributeEditors.add(attributeEditor);
    }

    public void removeAttributeEditor(AttributeEditor attributeEditor) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeEditor(attributeEditor);
        }
        attributeEditors.remove(attributeEditor);
    }
    
    public void addAttributeDataType(AttributeDataType attributeDataType) {
        if (uiLoaded && bottomView != null) {
            bottomView.addAttributeDataType(attributeDataType);
        }
        attributeDataTypes.add(attributeDataType);
    }

    public void removeAttributeDataType(AttributeDataType attributeDataType) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeAttributeDataType(attributeDataType);
        }
        attributeDataTypes.remove(attributeDataType);
    }

    public void addAttributeAggregator(AttributeAggregator attributeAggregator) {
        if (uiLoaded && bottomView != null) {
            bottomView.addAttributeAggregator(attributeAggregator);
        }
        attributeAggregators.add(attributeAggregator);
    }

    public void removeAttributeAggregator(AttributeAggregator attributeAggregator) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeAttributeAggregator(attributeAggregator);
        }
        attributeAggregators.remove(attributeAggregator);
    }

    // Throws unless called from the EDT
    private void edt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must be called from edt");
        }
    }
    
    private void setTitle(String title) {
        this.title = title;
        fireTitleChanged();
    }
    
    private void fireTitleChanged() {
        Object[] listeners = changeListenerList.getListenerList();
        // EventListenerList keeps a flat array of class/listener pairs, so the loop walks the
        // pairs from the last back to the first; with two listeners the array has four entries and
        // i takes 2 then 0, notifying the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // The event is built only for matching entries, one per listener call.
                ChangeEvent event = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
    
    private boolean isLoaded() {
        return loadResult != null;
    }
    
    /**
     * Does nothing if the UI already exists, and waits unless three things hold at once: a model
     * is loaded, this page is selected and the shell is in modeling mode. Both load() completion
     * and page selection call it, so the later of the two builds the UI.
     */
    private void loadUI() {
        if (uiLoaded) {
            return;
        }
        if (isLoaded() && active && shell.getState() == Shell.ShellState.MODELING) {
            // May throw IllegalStateException, which leaves uiLoaded false so nothing below runs.
            MTCompleteModel model = validateModel(loadResult.model);
            manageAttributeFilters(model);
            List<ModelExtension> extensions =
                dependencies.get(ModelExtension.class);
            // The modeling model gets the extension list recorded so far; a null entry is possible
            // if setModelExtensions was never called.
            modelingModel = new DefaultModelingModel(store, model,
                                                     extensions, shell);
            store.addLanguageListener(modelingModel);
            // Creation order matters: the selection model wraps the modeling model, and the view
            // and controller below need both.
            selectionModel = new DefaultSelectionModel(modelingModel);
            modelingView = new DefaultModelingView(shell,
                                                   shell.getGrid(),
                                                   shell.getSnapManager(),
                                                   shell.getMargin(),
                                                   getModelRenderer(),
                                                   getDrawableRenderer(),
                                                   modelingModel,
                                                   selectionModel,
                                                   store.getCurrentRepository(),
                                                   langBundle);
            // The attribute view is created lazily by the first toggleMaximizeViewPane call.
            bottomView = null;
            modelingModel.addModelingModelListener(titleChangeListener);
            DefaultBreakdownsModel breakdowns =
                new DefaultBreakdownsModel(store);
            imageRenderer = new ImageRendererUtil(rendererService,
                                                            store.getCurrentRepository(),
                                                            store.getCurrentLanguage());
            ModelingClipboardHandler clipboardHandler =
                new ModelingClipboardHandler(imageRenderer);
            // After toggling, a checkbox menu item source reports the new state directly; any
            // other source derives it from whether the split pane is now the first child. For
            // example, if the table was hidden, the toggle installs splitPane, so maximizeViewPane
            // becomes false and SELECTED_KEY becomes true.
            toggleMaximizeViewArea = event -> {
                toggleMaximizeViewPane();
                if (event.getSource() instanceof JCheckBoxMenuItem) {
                    boolean showsAttributeTable =
                        ((JCheckBoxMenuItem) event.getSource()).isSelected();
                    maximizeViewPane = !showsAttributeTable;
                } else {
                    maximizeViewPane = viewContainer.getComponent(0) != splitPane;
                }
                sharedToggleMaximizeViewAreaAction.putValue(Action.SELECTED_KEY,
                                                            maximizeViewPane ? null : true);
            };
            // Registers a shared View-menu entry with the id that dispose() later uses to remove
            // it; the returned Action carries the selected state shown by the menu and toolbar.
            sharedToggleMaximizeViewAreaAction =
                shell.getShellActions().
                    addSharedMenuItem("view-model-matrix",
                                      DefaultShellActions.MenuID.VIEW,
                                      langBundle.getString("view.menu.toggle.model.matrix"),
                                      new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")),
                                      toggleMaximizeViewArea,
                                      true);
            sharedToggleMaximizeViewAreaAction.putValue("toolIcon",
                                                        new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")));
            // The controller receives the shared action wrapped in a group, so the toolbar and the
            // menu share one selected state.
            ModelingActionGroup toggleMaximizeViewAreaAction = createToggleMaximizeViewAreaAction(sharedToggleMaximizeViewAreaAction);
            modelingController =
                new DefaultModelingController(shell,
                                              modelingModel,
                                              modelingView,
                                              selectionModel,
                                              drawableIconFactory,
                                              store.getCurrentRepository(),
                                              clipboardHandler,
                                              breakdowns,
                                              toggleMaximizeViewAreaAction);
            viewContainer.setBorder(null);
            viewContainer.setLayout(new BorderLayout());
            viewContainer.add(modelingView, BorderLayout.CENTER);
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
            // A resize weight of 1 gives all extra height to the top component, the modeling view,
            // when the window grows.
            splitPane.setResizeWeight(1d);
            splitPane.setDividerSize(5);
            splitPane.setBorder(null);
            // Applies the shared preference left by other pages. It is deferred to a later EDT
            // turn so the toggle, which needs the controller and selection model, runs after
            // setUILoaded has finished wiring them.
            if (!maximizeViewPane) {
                SwingUtilities.invokeLater(this::toggleMaximizeViewPane);
            }
            // Replays recorded state into the new components and only then marks the UI as loaded.
            setUILoaded();
        }
    }
    
    /**
     * Returns the model unchanged when it passes both checks; otherwise throws
     * IllegalStateException and loadUI stops. The read check uses the current user from
     * ExtensionFramework's store.
     */
    private MTCompleteModel validateModel(MTCompleteModel model) {
        MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
        if (!model.canUserRead(currentUser)) {
            String errorString = String.format("User '%s' is not allowed to read the model '%s'",
                                                              currentUser.getUserName(),
                                                              model.getTitle());
            throw new IllegalStateException(errorString);
        }
        // A null type means no installed extension supplies this model's type. The user sees a
        // dialog before the exception is thrown.
        if (model.getType() == null) {
            String message =
                langBundle.getString("This_model_is_created_with_an_extension_that_is_no_longer_available");
            String title =
                langBundle.getString("Missing_Extension");
            JOptionPane.showMessageDialog(shell.getShellFrame(),
                                          message,
                                          title,
                                          JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Model with null model type opened");
        }
        return model;
    }

    /**
     * Gets or creates the filter for this model's type in the map passed to the constructor. It
     * then refreshes every filter in that map with the attribute types captured when this model
     * was loaded, not only the one for this type.
     */
    private void manageAttributeFilters(MTCompleteModel model) {
        List<MTAttributeType> attributeTypes =
            loadResult.attributeTypes;
        attributeFilter =
            attributeFilters.computeIfAbsent(model.getType(),
                                             type -> new AttributeFilter(type,
                                                                         attributeEventHandler,
                                                                         attributeTypes));
        for (AttributeFilter f : attributeFilters.values()) {
            f.setAttributeTypes(attributeTypes);
        }
    }

    /**
     * Without a renderer service a placeholder renderer is used, so the view still gets a non-null
     * renderer. Each call creates a new renderer in the service's default flavor.
     */
    private DrawableRenderer<?> getDrawableRenderer() {
        if (rendererService == null) {
            return noDrawableRenderer;
        } else {
            return rendererService.createDrawableRenderer(rendererService.getDefaultFlavor());
        }
    }
    
    private ModelRenderer<?> getModelRenderer() {
        if (rendererService == null) {
            return noModelRenderer;
        } else {
            return rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        }
    }
    
    /**
     * The first call builds the attribute view and replays all recorded presenters, editors, data
     * types and aggregators into it. Each call then swaps viewContainer's single child between the
     * bare modeling view and the split pane, and updates the shared action's selected state to
     * match.
     */
    private void toggleMaximizeViewPane() {
        final Component c = viewContainer.getComponent(0);
        if (bottomView == null) {
            bottomView = new AttributeView(modelingModel,
                                                     attributeEventHandler,
                                                     selectionModel,
                                                     modelingController.getDrawableIconFactory(),
                                                     langBundle);
            for (AttributePresenter<?> p : attributePresenters) {
                bottomView.addPresenter(p);
            }
            for (AttributeEditor e : attributeEditors) {
                bottomView.addEditor(e);
            }
            for (AttributeDataType dataType : attributeDataTypes) {
                bottomView.addAttributeDataType(dataType);
            }
            for (AttributeAggregator aggregator : attributeAggregators) {
                bottomView.addAttributeAggregator(aggregator);
            }
            bottomView.setFilter(attributeFilter);
            splitPane.setBottomComponent(bottomView);
        }
        // The split pane is showing, so the table is being hidden. The temporary label takes the
        // top slot so the modeling view no longer belongs to the split pane when it is added back
        // to viewContainer.
        if (c == splitPane) {
            monitorAttributeTableUsage(false);
            viewContainer.remove(splitPane);
            splitPane.setTopComponent(new JLabel("tmp"));
            viewContainer.add(modelingView, BorderLayout.CENTER);
            sharedToggleMaximizeViewAreaAction.putValue(Action.SELECTED_KEY, false);
        } else {
            monitorAttributeTableUsage(true);
            viewContainer.remove(modelingView);
            splitPane.setTopComponent(modelingView);
            viewContainer.add(splitPane, BorderLayout.CENTER);
            // The container is validated before the divider is set, because a proportional divider
            // location is computed from the split pane's current size; for a 500 pixel tall pane,
            // 0.8 puts the divider at 400.
            viewContainer.validate();
            splitPane.setDividerLocation(0.8);
            sharedToggleMaximizeViewAreaAction.putValue(Action.SELECTED_KEY, true);
        }
        viewContainer.revalidate();
    }
    
    /**
     * Starts or stops the usage monitor's "attribute-table" session in step with the table being
     * shown or hidden.
     */
    private void monitorAttributeTableUsage(boolean starting) {
        if (starting) {
            UsageMonitor.getMonitor().startMonitoring("attribute-table", "");
        } else {
            UsageMonitor.getMonitor().stopMonitoring("attribute-table", "");
        }
    }
    
    private ModelingActionGroup createToggleMaximizeViewAreaAction(Action maximizeAction) {
        ModelingActionGroup result =
            new ModelingActionGroup("",
                                    new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")),
                                    true);
        result.addModelingAction(new ModelingAction(maximizeAction));
        return result;
    }
    
    /**
     * Pushes every stored value in one place: remote change handler, selection listeners,
     * extension lists from dependencies, fresh renderers, factories and model extensions. Queued
     * activation callbacks run once and are then dropped. uiLoaded becomes true only after all of
     * this, so the setters forward directly to components only from then on.
     */
    private void setUILoaded() {
        modelingView.setRemoteChangeHandler(remoteChangeHandler);
        for (SelectionListener listener : selectionListeners) {
            selectionModel.addSelectionListener(listener);
        }
        modelingController.setEdgeRouters(dependencies.get(EdgeRouter.class));
        modelingController.setModelingLookAndFeels(dependencies.get(ModelingLookAndFeel.class));
        modelingController.setModelListeners(dependencies.get(ModelListener.class));
        modelingController.setActionProviders(dependencies.get(ModelingActionProvider.class));
        modelingController.setDrawableFactories(dependencies.get(DrawableFactory.class));
        modelingController.setModelingRules(dependencies.get(ModelingRules.class));
        modelingView.setModelDecorators(dependencies.get(ModelDecorator.class));
        ModelRenderer renderer = getModelRenderer();
        modelingView.setRenderer(renderer);
        imageRenderer.setRenderer(renderer);
        DrawableRenderer<?> drenderer = getDrawableRenderer();
        modelingView.setDrawableRenderer(drenderer);
        modelingController.setWidgetFactory(widgetFactory);
        modelingController.setDrawableIconFactory(drawableIconFactory);
        modelingModel.setModelExtensions(dependencies.get(ModelExtension.class));
        activationListeners.forEach((listener) -> {
            listener.accept(modelingModel);
        });
        activationListeners.clear();
        uiLoaded = true;
    }

    /**
     * Runs on the SwingWorker thread. A failed load is logged and yields a LoadResult with a null
     * model, which load() treats as failure. Z-order repair happens here too, so any vertex saves
     * it needs also stay off the EDT.
     */
    private static LoadResult loadModel(MTModelHeader modelHeader) {
        MTCompleteModel model;
        try {
            model = modelHeader.load();
        } catch (Exception ex) {
            Logger.getLogger(LazyModelPage.class.getName()).log(Level.SEVERE, "Could not load model " + modelHeader.getTitle(), ex);
            model = null;
        }
        if (model != null) {
            fixVertexZOrder(model);
        }
        return new LoadResult(modelHeader.getID(), model);
    }
    
    private static void fixVertexZOrder(MTCompleteModel model) {
        // Check if there's invalid z-order in this model.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        // For a model with no vertices, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE, so
        // neither bound test below passes and nothing is changed.
        for (MTCompleteVertex v : model.getVertices()) {
            long z = v.getZOrder();
            min = Math.min(z, min);
            max = Math.max(z, max);
        }
        // Any z-order outside plus or minus one million triggers a full renumbering. For example,
        // z-orders 5, 3000000 and -2 sort to -2, 5, 3000000 and become 0, 1 and 2, keeping the
        // relative stacking.
        if (min < -1e6 || max > 1e6) {
            Logger.getLogger(LazyModelPage.class.getName()).log(Level.SEVERE, "Invalid z-order in this model, fixing it");
            List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
            // List.sort is stable, so vertices with equal z-order keep their order from
            // getVertices() and receive consecutive numbers.
            vertices.sort((o1, o2) -> {
                long z1 = o1.getZOrder();
                long z2 = o2.getZOrder();
                return Long.compare(z1, z2);
            });
            for (int i = 0; i < vertices.size(); i++) {
                MTCompleteVertex vertex = vertices.get(i);
                vertex.setZOrder(i);
                // Each vertex is saved separately; one failed save is logged and the loop carries
                // on with the remaining vertices.
                try {
                    vertex.save();
                } catch (Exception ex) {
                    Logger.getLogger(LazyModelPage.class.getName()).log(Level.SEVERE,
                                                                        "Failed to save vertex when fixing z-order",
                                                                        ex);
                }
            }
        }
    }

    /**
     * Result of one background load. The id is kept so a null model can still be reported by id,
     * and model is null when loading failed.
     */
    private static class LoadResult {

        private final long id;
        private final MTCompleteModel model;
        private final List<MTAttributeType> attributeTypes;
        
        public LoadResult(long id, MTCompleteModel model) {
            this.id = id;
            this.model = model;
            // Attribute types are fetched from the current repository while the LoadResult is
            // built, so this also runs on the worker thread; manageAttributeFilters later uses
            // this snapshot.
            attributeTypes = ExtensionFramework.getStore().getCurrentRepository().findAttributeTypes();
        }
    }

    /**
     * Maps an element class to a list of that class. put ties the key type to the list type, which
     * keeps the unchecked casts in get and remove consistent. get returns null for a class that
     * was never stored.
     */
    private static class TypeMap {
        
        private final Map<Class<?>, List<?>> listMap;
        
        public TypeMap() {
            this.listMap = new HashMap<>();
        }
        
        @SuppressWarnings("unchecked")
        public <T> List<T> put(Class<T> key, List<T> list) {
            return (List<T>) listMap.put(key, list);
        }
        
        @SuppressWarnings("unchecked")
        public <T> List<T> get(Class<T> key) {
            return (List<T>) listMap.get(key);
        }
        
        @SuppressWarnings("unchecked")
        public <T> List<T> remove(Class<T> key) {
            return (List<T>) listMap.remove(key);
        }
        
        public void clear() {
            listMap.clear();
        }
    }
}
