package se.pelrabex.mt.osgi;

import galvovan.gui.MainFrame;
import galvovan.gui.objectinfo.ObjectInfoDialog;
import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.shell.BrokenEdgesFixer;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.SnapManager;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;

/**
 * The shell of an open repository: the main frame, whose binder holds a page
 * for each open model, with the current plug-in services. Registered as the
 * Shell and Binder services while it is open.
 */
public class ShellImpl implements Shell {

    private static final Logger LOG = Logger.getLogger(ShellImpl.class.getName());

    private final MTStore store = ExtensionFramework.getStore();
    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    private final MTRepositoryConnection connection;
    private final Runnable onClose;
    private final BinderImpl binder = new BinderImpl();
    private final DefaultShellActions shellActions;
    private final SnapManager snapManager = new SnapManager();
    private final Dimension grid = new Dimension(10, 10);
    private final Insets margin = new Insets(20, 20, 20, 20);
    /**
     * One filter map shared by every page this shell opens.
     */
    private final Map<ModelType, AttributeFilter> attributeFilters = new HashMap<>();
    private final AttributeEventHandler attributeEventHandler;
    /**
     * One empty factory shared by every page.
     */
    private final WidgetFactory widgetFactory = new WidgetFactory() {
    };
    /**
     * Unregistered in dispose.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    private final ServiceListener rendererListener;
    /**
     * Written by the service listener and read by dispose, which may run on another thread.
     */
    private final List<ServiceReference<?>> rendererReferences = new CopyOnWriteArrayList<>();
    private final ShellNotificationStore notifications = new ShellNotificationStore(this);
    private final MainFrame frame;

    /**
     * Shows the main frame of the open repository.
     *
     * @param onClose run once the shell is closed
     */
    public ShellImpl(MTRepositoryConnection connection, Runnable onClose) {
        this.connection = connection;
        this.onClose = onClose;
        BundleContext context = ExtensionFramework.getContext();
        attributeEventHandler = new AttributeEventHandler(context);
        shellActions = new DefaultShellActions(this);
        shellActions.getMenu(DefaultShellActions.MenuID.TOOLS).add(new AbstractAction(bundle.getString("ShellImpl.fixBrokenEdges")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new BrokenEdgesFixer(ShellImpl.this).run();
            }
        });
        // Built before the services are registered, so a Shell user never sees a frame that is not
        // yet made.
        frame = new MainFrame(this, binder, shellActions.getMenuBar());
        registrations.add(context.registerService(Shell.class, this, null));
        registrations.add(context.registerService(Binder.class, binder, null));
        // On every renderer event, each page gets the new service, or null when one unregisters.
        // Each getService is recorded, even twice for one reference, so dispose ungets it as
        // often.
        rendererListener = event -> {
            RendererService renderer = event.getType() == ServiceEvent.UNREGISTERING ? null
                    : (RendererService) context.getService(event.getServiceReference());
            if (renderer != null) {
                rendererReferences.add(event.getServiceReference());
            }
            for (LazyModelPage page : getPages()) {
                page.setRendererService(renderer);
            }
        };
        try {
            // Sees only later events. Pages opened before a change take the current renderer in
            // open.
            context.addServiceListener(rendererListener, "(objectClass=" + RendererService.class.getName() + ")");
        } catch (InvalidSyntaxException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        // Shown last, once services and listener are in place.
        frame.setVisible(true);
    }

    private List<LazyModelPage> getPages() {
        List<LazyModelPage> pages = new ArrayList<>();
        for (Page<?> page : binder.getPages()) {
            // The binder must hold only LazyModelPage pages, or this cast fails.
            pages.add((LazyModelPage) page);
        }
        return pages;
    }

    private LazyModelPage findPage(MTModelHeader model) {
        for (LazyModelPage page : getPages()) {
            if (page.getContent().equals(model)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Opens the model in a new page, with the current plug-in services, or
     * selects its page.
     */
    @Override
    public void open(MTModelHeader model) {
        // At most one page per model, matched by the header's equals.
        LazyModelPage page = findPage(model);
        if (page == null) {
            page = new LazyModelPage(model, binder, this, store, attributeFilters, attributeEventHandler, widgetFactory,
                    ExtensionFramework.getService(DrawableIconFactory.class),
                    ExtensionFramework.getService(RendererService.class), bundle);
            // These services are read once when the page opens. Later ones do not reach it; only
            // the renderer is pushed by the listener.
            page.setEdgeRouters(ExtensionFramework.getServices(EdgeRouter.class));
            page.setModelingLookAndFeels(ExtensionFramework.getServices(ModelingLookAndFeel.class));
            page.setModelListeners(ExtensionFramework.getServices(ModelListener.class));
            page.setActionProviders(ExtensionFramework.getServices(ModelingActionProvider.class));
            page.setDrawableFactories(ExtensionFramework.getServices(DrawableFactory.class));
            page.setModelingRules(ExtensionFramework.getServices(ModelingRules.class));
            page.setModelDecorators(ExtensionFramework.getServices(ModelDecorator.class));
            page.setModelExtensions(ExtensionFramework.getServices(ModelExtension.class));
            ExtensionFramework.getServices(AttributePresenter.class).forEach(page::addAttributePresenter);
            ExtensionFramework.getServices(AttributeEditor.class).forEach(page::addAttributeEditor);
            ExtensionFramework.getServices(AttributeDataType.class).forEach(page::addAttributeDataType);
            ExtensionFramework.getServices(AttributeAggregator.class).forEach(page::addAttributeAggregator);
            binder.addPage(page);
            binder.select(page);
            // Loading runs after the page is shown. On failure the page is closed again.
            page.load().exceptionally(ex -> {
                LOG.log(Level.WARNING, "Could not open " + model.getTitle(), ex);
                close(model);
                return null;
            });
        } else {
            binder.select(page);
        }
    }

    @Override
    public void showNotification(ShellNotification notification) {
        // May be called from any thread; the store is updated on the event dispatch thread.
        SwingUtilities.invokeLater(() -> notifications.incomingMessage(notification));
    }

    @Override
    public void edit(MTCompleteSymbol symbol, String tab) {
        ObjectInfoDialog dialog = new ObjectInfoDialog(frame, symbol, tab);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /**
     * Shows the message in a dialog over the frame until the worker is done.
     */
    @Override
    public void showProgress(SwingWorker<?, ?> worker, String message) {
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JDialog dialog = new JDialog(frame, message);
        dialog.add(bar);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        worker.addPropertyChangeListener(e -> {
            if (worker.isDone()) {
                dialog.dispose();
            }
        });
        // The dialog is not modal, so this returns at once. A worker that is already done never
        // shows it.
        dialog.setVisible(!worker.isDone());
    }

    @Override
    public void setBusy(boolean busy) {
        frame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public ShellNotificationStore getNotificationStore() {
        return notifications;
    }

    /**
     * Closes the page of the model, if it is open.
     */
    public void close(MTModelHeader model) {
        LazyModelPage page = findPage(model);
        if (page != null) {
            binder.removePage(page);
            page.dispose();
        }
    }

    /**
     * Writes the image of the selected page's model to a file the user picks,
     * in a format the user picks.
     */
    public void exportImage() {
        Page<?> page = binder.getSelectedPage();
        if (page == null) {
            return;
        }
        // The whole model is loaded before the chooser opens, even if the user cancels.
        MTCompleteModel model = ((MTModelHeader) page.getContent()).load();
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        List<ModelImageExporter> exporters = new ArrayList<>();
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if (exporter.isVisibleInUI()) {
                exporters.add(exporter);
                chooser.addChoosableFileFilter(exporter.getFilter());
            }
        }
        chooser.setSelectedFile(new File(model.getTitle()));
        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            for (ModelImageExporter exporter : exporters) {
                // Compared by identity: getFilter must return the same object on each call.
                if (exporter.getFilter() == chooser.getFileFilter()) {
                    File file = chooser.getSelectedFile();
                    try {
                        // A name the filter rejects gets the first extension, e.g. "Model" becomes
                        // "Model.png".
                        exportImage(model, exporter, exporter.getFilter().accept(file) ? file
                                : new File(file.getPath() + "." + exporter.getFilter().getExtensions()[0]));
                    } catch (IOException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(frame, ex.getMessage(), bundle.getString("DefaultShellActions.exportImage"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    void exportImage(MTCompleteModel model, ModelImageExporter exporter, File file) throws IOException {
        Rectangle bounds = model.getBounds();
        Properties properties = new Properties();
        // The right edge plus 10, e.g. x 20 and width 300 give 330.
        properties.setProperty("width", Integer.toString(bounds.x + bounds.width + 10));
        properties.setProperty("height", Integer.toString(bounds.y + bounds.height + 10));
        properties.setProperty("fillImgDirectory", file.getAbsoluteFile().getParent());
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            exporter.write(model, store.getCurrentLanguage(), out, properties);
        }
    }

    /**
     * Closes every page, the main frame and the repository.
     */
    public void dispose() {
        // getPages returns a copy, so closing pages while looping is fine.
        for (LazyModelPage page : getPages()) {
            close(page.getContent());
        }
        // The listener is removed first, so no reference is added after the ungets.
        ExtensionFramework.getContext().removeServiceListener(rendererListener);
        rendererReferences.forEach(ExtensionFramework.getContext()::ungetService);
        registrations.forEach(ServiceRegistration::unregister);
        attributeEventHandler.dispose();
        frame.dispose();
        connection.close();
        // Run only after the frame and the connection are closed.
        onClose.run();
    }

    @Override
    public MainFrame getShellFrame() {
        return frame;
    }

    @Override
    public ShellState getState() {
        return ShellState.MODELING;
    }

    public SnapManager getSnapManager() {
        return snapManager;
    }

    public DefaultShellActions getShellActions() {
        return shellActions;
    }

    public Dimension getGrid() {
        return grid;
    }

    public Insets getMargin() {
        return margin;
    }
}
