package se.pelrabex.mt.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import galvovan.gui.objectinfo.ObjectInfoDialog;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationWindow;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.shell.modeling.impl.AttributeView;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.LockedSymbolEditor;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The shell of an open repository, and the pages it opens for models.
 */
public class ModelingShellTest {

    private static Program program;
    private static File file;
    private static ShellImpl shell;
    private static MTStore store;

    /**
     * The demo file is edited before the framework starts, so the store reads the changes.
     */
    @BeforeClass
    public static void open() throws Exception {
        program = new Program();
        file = new File(program.installDemo("Demo"), "repository.json");
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Products gets the DRAFT state and the symbol "Skicka faktura" gets APPROVED. The z
        // orders 1021 and 1022 are pushed far out of range, and RISK joins an attribute type's
        // connected symbol types. A pattern that no longer matches leaves the text unchanged, and
        // the tests that rely on it then fail.
        content = content.replace("\"type\":\"PRODUCT_MODEL\",", "\"type\":\"PRODUCT_MODEL\",\"workflowState\":\"DRAFT\",")
                .replace("\"Skicka faktura\"}", "\"Skicka faktura\"},\"workflowState\":\"APPROVED\"")
                .replace("\"zOrder\":1021", "\"zOrder\":7000000").replace("\"zOrder\":1022", "\"zOrder\":-7000000")
                .replace("\"connectedSymbolTypes\":{\"PROCESS\":0,\"ACTIVITY\":0}",
                        "\"connectedSymbolTypes\":{\"PROCESS\":0,\"ACTIVITY\":0,\"RISK\":0}");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // user.home must point at the program home before the framework starts.
        System.setProperty("user.home", program.home.getPath());
        ExtensionFramework.start();
        URLS.registerIconProtocol();
        store = ExtensionFramework.getStore();
        MTRepositoryConnection connection = ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToLocalRepository(null, file.getParentFile());
        connection.open();
        // The shell builds Swing components, so it is created on the event thread.
        EventQueue.invokeAndWait(() -> shell = new ShellImpl(connection, () -> {
        }));
    }

    @AfterClass
    public static void close() throws Exception {
        // The shell is disposed before the framework behind it is closed.
        EventQueue.invokeAndWait(shell::dispose);
        ExtensionFramework.close();
    }

    /**
     * Any Exception of the task is caught on the event thread and thrown again here, so callers
     * see the original exception rather than a wrapped one. The list carries the result out of the
     * lambda.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        List<T> result = new ArrayList<>();
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return result.get(0);
    }

    /**
     * Polls on the event thread up to 100 times, 100 ms apart, about 10 s in all. The final
     * assertion reports a timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !onEdt(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition::getAsBoolean));
    }

    private static MTModelHeader model(String title) {
        // get() throws NoSuchElementException when no header has the title.
        return store.getCurrentWorkspace().findModelHeaders().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Container container, Class<T> cls) {
        for (Component component : container.getComponents()) {
            if (cls.isInstance(component)) {
                return (T) component;
            }
            T found = component instanceof Container ? find((Container) component, cls) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the page of the model, once its view is built
     */
    private static LazyModelPage openPage(MTModelHeader model) throws Exception {
        // shell.open must select the new tab, since the page is then read as the selected one.
        EventQueue.invokeAndWait(() -> shell.open(model));
        LazyModelPage page = onEdt(() -> (LazyModelPage) binder().getSelectedPage());
        // The view is added to the page later, so the wait lasts until it is found and laid out
        // with a non-zero width.
        waitFor(() -> find(page.getComponent(), DefaultModelingView.class) != null
                && find(page.getComponent(), DefaultModelingView.class).getViewComponent().getWidth() > 0);
        return page;
    }

    private static BinderImpl binder() {
        return (BinderImpl) ExtensionFramework.getService(Binder.class);
    }

    private static int tabs() throws Exception {
        return onEdt(() -> binder().getTabCount());
    }

    @Test
    public void openedModelIsRenderedInItsTab() throws Exception {
        LazyModelPage page = openPage(model("Order process"));
        BinderImpl binder = binder();
        assertEquals("Order process", onEdt(() -> binder.getTitleAt(binder.getSelectedIndex())));
        Component canvas = onEdt(() -> find(page.getComponent(), DefaultModelingView.class).getViewComponent());
        BufferedImage image = onEdt(() -> {
            BufferedImage painted = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(painted.getGraphics());
            return painted;
        });
        // The pixel at (70, 65) must carry the fill colour. getRGB returns alpha 0xFF even for an
        // RGB image, so the mask strips it.
        assertEquals("the fill of Receive order", 0xd9ead3, image.getRGB(20 + 50, 20 + 45) & 0xFFFFFF);
    }

    @Test
    public void titleChangeAndRemovalReachThePage() throws Exception {
        MTCompleteModel fresh = store.getCurrentWorkspace().createModel(
                ExtensionFramework.getExtensionsHelper().getModelType("PROCESS_MODEL"), "fresh");
        fresh.setTitle(store.getCurrentLanguage(), "Fresh");
        fresh.save();
        LazyModelPage page = openPage(fresh);
        // Counted after opening, so removing the model must drop exactly one tab.
        int open = tabs();
        fresh.setTitle(store.getCurrentLanguage(), "Renamed");
        fresh.save();
        // The new title reaches the page later than save() returns.
        waitFor(() -> "Renamed".equals(page.getTitle()));
        BinderImpl binder = binder();
        assertEquals("Renamed", onEdt(() -> binder.getTitleAt(binder.getPages().indexOf(page))));

        store.getModelStore().removeModel(fresh);
        waitFor(() -> !binder.getPages().contains(page));
        assertEquals(open - 1, tabs());
        // The removal is written to the file, so the renamed title is gone from it.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Renamed"));
    }

    @Test
    public void modelOfUnknownTypeIsRefused() throws Exception {
        MTCompleteModel odd = store.getCurrentWorkspace().createModel(new UnknownModelType("GONE_MODEL"), "odd");
        odd.setTitle(store.getCurrentLanguage(), "Odd");
        odd.save();
        int open = tabs();
        // invokeLater, not invokeAndWait: the refusal shows a modal dialog, and waiting for it
        // here would block the poll that closes it.
        EventQueue.invokeLater(() -> shell.open(odd));
        List<String> shown = new ArrayList<>();
        // Each visible dialog holding an option pane is read and disposed, and the poll ends once
        // a message is seen.
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isVisible() ? find(window, JOptionPane.class) : null;
                if (pane != null) {
                    shown.add((String) pane.getMessage());
                    window.dispose();
                }
            }
            return !shown.isEmpty();
        });
        assertEquals("This model is created with an extension that is no longer available.", shown.get(0));
        // A refused model leaves the tab count as it was.
        waitFor(() -> binder().getTabCount() == open);
    }

    @Test
    public void attributeTableShowsTheTypesColumnsAndSavesEdits() throws Exception {
        LazyModelPage page = openPage(model("Order process"));
        EventQueue.invokeAndWait(() -> shell.getShellActions().getMenu(DefaultShellActions.MenuID.VIEW).getItem(0).doClick());
        AttributeView view = onEdt(() -> find(page.getComponent(), AttributeView.class));
        JTable activities = onEdt(() -> find(view, JTable.class));
        assertEquals("Symbol|Owner|Cost|Description", onEdt(() -> columns(activities)));
        // Row 2, column 1 (Owner) is saved as attribute 901 of symbols[3], and it is in the file
        // as soon as the edit returns.
        EventQueue.invokeAndWait(() -> activities.setValueAt("Logistics", 2, 1));
        assertEquals("Logistics", saved("/workspaces/0/symbols/3/attributes/901"));
        // Row 3 holds an approved symbol, so its cells are read-only.
        assertFalse("an approved symbol is read-only", onEdt(() -> activities.isCellEditable(3, 1)));

        // A right press over the header of column 2 (Cost) opens the menu for hiding that column.
        EventQueue.invokeAndWait(() -> activities.getTableHeader().dispatchEvent(new MouseEvent(activities.getTableHeader(),
                MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                (int) activities.getTableHeader().getHeaderRect(2).getCenterX(), 5, 1, true, MouseEvent.BUTTON3)));
        JPopupMenu menu = onEdt(ModelingShellTest::popupMenu);
        assertEquals("Hide Cost", onEdt(() -> ((JMenuItem) menu.getComponent(0)).getText()));
        EventQueue.invokeAndWait(() -> ((JMenuItem) menu.getComponent(0)).doClick());
        waitFor(() -> "Symbol|Owner|Description".equals(columns(find(view, JTable.class))));
        // The hidden column reaches the file later, so the loop polls for up to 5 s. saved() gives
        // "" while the path is missing.
        for (int i = 0; i < 50 && saved("/attributeTypes/1/hidden/0").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // A hidden column is stored as the model type id and the symbol type id joined by '/'.
        assertEquals("PROCESS_MODEL/ACTIVITY", saved("/attributeTypes/1/hidden/0"));
        EventQueue.invokeAndWait(() -> shell.getShellActions().getMenu(DefaultShellActions.MenuID.VIEW).getItem(0).doClick());
    }

    private static JPopupMenu popupMenu() {
        for (Window window : Window.getWindows()) {
            JPopupMenu found = window.isVisible() ? find(window, JPopupMenu.class) : null;
            if (found != null && found.isVisible()) {
                return found;
            }
        }
        return null;
    }

    private static String saved(String path) throws Exception {
        // Reads the file anew on each call. A path that is not there gives "", from Jackson's
        // missing node.
        return new ObjectMapper().readTree(file).at(path).asText();
    }

    private static String columns(JTable table) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            names.add(table.getColumnName(i));
        }
        return String.join("|", names);
    }

    @Test
    public void modelIsExportedAndCopiedAsImage() throws Exception {
        LazyModelPage page = openPage(model("Order process"));
        MTCompleteModel model = page.getContent().load();
        File png = new File(program.home, "order.png");
        File svg = new File(program.home, "order.svg");
        shell.exportImage(model, new PNGImageExporter(), png);
        shell.exportImage(model, new SVGImageExporter(), svg);
        assertEquals(570, ImageIO.read(png).getWidth());
        assertTrue(new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8).contains(">Receive order</text>"));

        EventQueue.invokeAndWait(() -> {
            DefaultModelingView view = find(page.getComponent(), DefaultModelingView.class);
            view.getViewComponent().getActionMap().get("copy-image").actionPerformed(null);
        });
        BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(570, copied.getWidth());
    }

    @Test
    public void loadingRepairsAnInvalidZOrder() throws Exception {
        openPage(model("Handle order"));
        List<Long> zOrders = new ArrayList<>();
        for (JsonNode vertex : new ObjectMapper().readTree(file).at("/workspaces/0/models/2/vertices")) {
            zOrders.add(vertex.get("zOrder").asLong());
        }
        // Opening the model rewrote the z orders set in open(), 7000000 and -7000000, as 1 and 0,
        // and kept their order.
        assertEquals(List.of(1L, 0L), zOrders);
    }

    @Test
    public void filterFollowsVisibilityAndSymbolTypes() throws Exception {
        // The handler follows extension services through the context, so it is disposed at the
        // end.
        AttributeEventHandler handler = new AttributeEventHandler(ExtensionFramework.getContext());
        ModelType processModel = model("Order process").getType();
        List<MTAttributeType> types = store.getCurrentRepository().findAttributeTypes();
        AttributeFilter filter = new AttributeFilter(processModel, handler, types);
        SymbolType activity = ExtensionFramework.getExtensionsHelper().getSymbolType("ACTIVITY");
        // A symbol type gets the attribute types connected to it, and the process model type gets
        // only Owner.
        assertEquals("[Owner, Cost, Description]", names(filter.getNaturalConnections(activity)));
        assertEquals("[Owner]", names(filter.getNaturalConnections(processModel)));

        MTAttributeType cost = types.stream().filter(t -> t.getName().equals("Cost")).findFirst().get();
        // Filtering hides Cost for activities, and removing the filter restores the original
        // order.
        filter.addFilter(activity, cost);
        assertEquals("[Owner, Description]", names(filter.getConnections(activity)));
        filter.removeFilter(activity, cost);
        assertEquals("[Owner, Cost, Description]", names(filter.getConnections(activity)));

        // open() added RISK to Owner's connected types, but RISK gets no attributes until an
        // extension defines it.
        SymbolType risk = new se.pelrabex.extender.UnknownSymbolType("RISK");
        assertTrue(filter.getConnections(risk).isEmpty());
        ServiceRegistration<ModelExtension> registration = ExtensionFramework.getContext().registerService(
                ModelExtension.class, new ModelExtension() {
                    @Override
                    public UUID getUUID() {
                        return UUID.randomUUID();
                    }

                    @Override
                    public Iterable<ModelType> getModelTypes() {
                        return List.of();
                    }

                    @Override
                    public Iterable<SymbolType> getSymbolTypes() {
                        return List.of(risk);
                    }

                    @Override
                    public Iterable<EdgeType> getEdgeTypes() {
                        return List.of();
                    }
                }, null);
        // The filter learns of the extension later, through the handler.
        waitFor(() -> "[Owner]".equals(names(filter.getConnections(risk))));
        registration.unregister();
        waitFor(() -> filter.getConnections(risk).isEmpty());
        handler.dispose();
    }

    private static String names(List<MTAttributeType> types) {
        List<String> names = new ArrayList<>();
        types.forEach(type -> names.add(type.getName()));
        return names.toString();
    }

    @Test
    public void brokenEdgesAreMovedBackOntoTheirSymbols() throws Exception {
        MTCompleteModel model = model("Handle order").load();
        MTCompleteEdge edge = model.getEdges().iterator().next();
        List<Point> points = edge.getPath().getControlPoints();
        // Shifting the points by (37, 23) takes the edge off its symbols. The first Tools item
        // moves it back, and the repair is saved.
        points.forEach(p -> p.translate(37, 23));
        edge.getPath().setControlPoints(points);
        openPage(model);
        EventQueue.invokeAndWait(() -> shell.getShellActions().getMenu(DefaultShellActions.MenuID.TOOLS).getItem(0).doClick());
        assertEquals(List.of(new Point(160, 70), new Point(240, 70)), edge.getPath().getControlPoints());
        assertEquals(240, Integer.parseInt(saved("/workspaces/0/models/2/edges/0/controlPoints/1/x")));
    }

    @Test
    public void notificationsAreShownStackedAndCountedUntilRead() throws Exception {
        ShellNotificationStore notes = shell.getNotificationStore();
        shell.showNotification(note("a", ShellNotification.Category.WARN, true));
        shell.showNotification(note("b", ShellNotification.Category.ERROR, true));
        // b comes within three seconds of a and is refused by the rate limit, so only a's window
        // shows and b is never stored.
        waitFor(() -> windows().size() == 1);
        // Waiting past the three-second gap lets c be accepted.
        Thread.sleep(3100);
        shell.showNotification(note("c", ShellNotification.Category.INFO, false));
        waitFor(() -> windows().size() == 2);
        assertTrue("the later one stands above", onEdt(() -> windows().get(1).getY() < windows().get(0).getY()));
        // Only a is in the store: b was refused and c was created already read.
        assertEquals(1, notes.getAll().size());
        assertTrue(notes.hasNoteOfCategory(ShellNotification.Category.WARN));
        assertTrue(notes.filter(ShellNotification.Category.ERROR).isEmpty());
        JLabel status = onEdt(() -> (JLabel) ((BorderLayout) shell.getShellFrame().getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.SOUTH));
        assertEquals("1 unread notifications", onEdt(status::getText));
        EventQueue.invokeAndWait(() -> notes.markAsRead(notes.getAll().get(0)));
        assertTrue(notes.isEmpty());
        // With nothing unread, the status holds a single space.
        assertEquals(" ", onEdt(status::getText));
    }

    private static ShellNotification note(String id, ShellNotification.Category category, boolean unread) {
        return new ShellNotification(id, category, "Note " + id, new ShellNotificationHTML("Text", href -> {
        }), 30000, unread);
    }

    private static List<Window> windows() {
        List<Window> shown = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof ShellNotificationWindow && window.isVisible()) {
                shown.add(window);
            }
        }
        return shown;
    }

    private static <T> T decorator(LazyModelPage page, Class<T> cls) throws Exception {
        return onEdt(() -> cls.cast(find(page.getComponent(), DefaultModelingView.class).getViewDecorators().stream()
                .filter(cls::isInstance).findFirst().get()));
    }

    private static MTCompleteVertex vertex(LazyModelPage page, long symbolID) {
        return page.getContent().load().getVertices().stream()
                .filter(v -> v.getSymbol().getID() == symbolID).findFirst().get();
    }

    private static <T extends Window> T shown(Class<T> cls) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (cls.isInstance(window) && window.isVisible()) {
                    found.add(cls.cast(window));
                }
            }
            return !found.isEmpty();
        });
        // Several windows may match, and the last one found is returned.
        return found.get(found.size() - 1);
    }

    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            JButton found = component instanceof JButton && text.equals(((JButton) component).getText()) ? (JButton) component
                    : component instanceof Container ? button((Container) component, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Point center(Rectangle bounds) {
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }

    @Test
    public void hoverBarOffersWhatTheSymbolHas() throws Exception {
        LazyModelPage products = openPage(model("Products"));
        ActionDecorator bar = decorator(products, ActionDecorator.class);
        EventQueue.invokeAndWait(() -> bar.mouseMoved(center(vertex(products, 16).getBounds())));
        // Symbol 16 has no data, so no bar is shown for it.
        assertNull("a topic without data has no bar", onEdt(bar::getHoverBounds));
        for (int i = 0; i < 2; i++) {
            EventQueue.invokeAndWait(() -> bar.mouseMoved(center(vertex(products, 10).getBounds())));
        }
        Rectangle icons = onEdt(bar::getHoverBounds);
        // 3 * 16 + 2 * 5 + 2 * 3 = 64 px.
        assertEquals("breakdown, description and fields", 3 * 16 + 2 * 5 + 2 * 3, icons.width);
        // By the widths in the assertion above, x + 3 + 8 + 21 is the centre of the second icon:
        // the 3 px edge, half an icon, then one icon and one gap (16 + 5). x + 11 is the centre of
        // the first icon.
        EventQueue.invokeAndWait(() -> bar.mousePressed(new Point(icons.x + 3 + 8 + 21, icons.y + 11)));
        ObjectInfoDialog dialog = shown(ObjectInfoDialog.class);
        JTabbedPane info = onEdt(() -> find(dialog, JTabbedPane.class));
        assertEquals("Descriptions", onEdt(() -> info.getTitleAt(info.getSelectedIndex())));
        EventQueue.invokeAndWait(dialog::dispose);
        // The first icon opens the breakdown, a page titled Handle order.
        EventQueue.invokeAndWait(() -> bar.mousePressed(new Point(icons.x + 11, icons.y + 11)));
        waitFor(() -> "Handle order".equals(binder().getSelectedPage().getTitle()));
    }

    @Test
    public void approvedSymbolIsEditedOrUnlocked() throws Exception {
        LazyModelPage page = openPage(model("Order process"));
        MTCompleteVertex approved = vertex(page, 11);
        assertTrue(approved.getSymbol().isRevisionLocked());
        // The info dialog of a locked symbol can only be saved from the "edit-locked-revision"
        // tab.
        for (String tab : new String[] { "attributes", "edit-locked-revision" }) {
            EventQueue.invokeAndWait(() -> shell.edit(approved.getSymbol(), tab));
            ObjectInfoDialog dialog = shown(ObjectInfoDialog.class);
            assertEquals(tab.equals("edit-locked-revision"), onEdt(() -> button(dialog, "Save").isEnabled()));
            EventQueue.invokeAndWait(dialog::dispose);
        }
        ActionDecorator bar = decorator(page, ActionDecorator.class);
        // The unlock popup lists the models using the symbol. Its default button unlocks the
        // symbol, makes Handle order writable and saves EDITABLE.
        EventQueue.invokeAndWait(() -> bar.editLockedSymbol(approved));
        UIPopup popup = shown(UIPopup.class);
        LockedSymbolEditor editor = onEdt(() -> find(popup, LockedSymbolEditor.class));
        assertEquals("Handle order", onEdt(() -> ((MTModel) find(editor, JList.class).getModel().getElementAt(0)).getTitle()));
        EventQueue.invokeAndWait(() -> editor.getDefaultButton().doClick());
        waitFor(() -> !approved.getSymbol().isRevisionLocked());
        assertTrue(model("Handle order").load().getEditState().hasWritePermission());
        assertEquals("EDITABLE", saved("/workspaces/0/symbols/1/workflowState"));
    }

    @Test
    public void objectInfoDialogSavesWhatIsTypedAndTheSymbolIsRedrawn() throws Exception {
        LazyModelPage products = openPage(model("Products"));
        Component canvas = onEdt(() -> find(products.getComponent(), DefaultModelingView.class).getViewComponent());
        List<Component> repainted = new CopyOnWriteArrayList<>();
        // Records each component marked dirty, so the canvas repaint after Save can be seen.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int width, int height) {
                repainted.add(component);
                super.addDirtyRegion(component, x, y, width, height);
            }
        });
        for (int id : new int[] { 10, 18 }) {
            MTCompleteSymbol symbol = vertex(products, id).getSymbol();
            EventQueue.invokeAndWait(() -> shell.edit(symbol, "attributes"));
            ObjectInfoDialog dialog = shown(ObjectInfoDialog.class);
            JTable properties = onEdt(() -> find(dialog, JTable.class));
            EventQueue.invokeAndWait(() -> {
                properties.editCellAt(0, 1);
                ((JTextField) properties.getEditorComponent()).setText("Typed " + id);
                // Cleared just before Save, so only the repaints after it count.
                repainted.clear();
                button(dialog, "Save").doClick();
            });
            // For these symbols, id N lies at index N - 10 of the file's symbols array: 10 at
            // index 0, 18 at index 8.
            assertEquals("Typed " + id, saved("/workspaces/0/symbols/" + (id - 10) + "/attributes/901"));
            waitFor(() -> repainted.contains(canvas));
        }
        // null makes Swing fall back to its default manager.
        RepaintManager.setCurrentManager(null);
        // Symbol 10 has a description (attribute 903) and symbol 18 has none, so only symbol 10
        // gets a badge.
        assertEquals("<p>From order to <b>delivery</b>.</p>", saved("/workspaces/0/symbols/0/attributes/903"));
        assertEquals("", saved("/workspaces/0/symbols/8/attributes/903"));
        BufferedImage badges = new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = badges.createGraphics();
        g.setClip(0, 0, 600, 300);
        InfoDecorator info = decorator(products, InfoDecorator.class);
        EventQueue.invokeAndWait(() -> info.paint(g));
        for (int id : new int[] { 10, 18 }) {
            Rectangle bounds = vertex(products, id).getBounds();
            // The badge pixel lies 8 px left of and 4 px above the bottom-right corner. The ARGB
            // image starts all zero, so 0 means nothing was drawn there.
            assertEquals("badge of a symbol with a description", id == 10, badges.getRGB(bounds.x + bounds.width - 8, bounds.y + bounds.height - 4) != 0);
        }
    }

    @Test
    public void breakdownsOfVertexAndEdgeHoldTheirSymbols() throws Exception {
        LazyModelPage products = openPage(model("Products"));
        Component canvas = onEdt(() -> find(products.getComponent(), DefaultModelingView.class).getViewComponent());
        // The breakdown of vertex 10 holds it with its neighbours 16 and 18. The breakdown at the
        // edge point (200, 70) holds the edge's ends, 10 and 16.
        assertEquals(List.of(10L, 16L, 18L), symbols(breakdown(canvas, center(vertex(products, 10).getBounds()), 0)));
        openPage(model("Products"));
        // The Products page is opened again so that its canvas is selected for the second right
        // press.
        assertEquals(List.of(10L, 16L), symbols(breakdown(canvas, new Point(200, 70), 2)));
    }

    /**
     * @return the model made by the context menu at the point of the model
     */
    private static MTCompleteModel breakdown(Component canvas, Point point, int typeIndex) throws Exception {
        // typeIndex picks the item in the first submenu of the context menu.
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_DOWN_MASK, point.x + 20, point.y + 20, 1, true, MouseEvent.BUTTON3)));
        JPopupMenu menu = onEdt(ModelingShellTest::popupMenu);
        EventQueue.invokeAndWait(() -> ((JMenu) menu.getComponent(0)).getItem(typeIndex).doClick());
        // The new model's page is selected, so the wait lasts until the title is no longer
        // Products.
        waitFor(() -> !binder().getSelectedPage().getTitle().equals("Products"));
        return onEdt(() -> ((MTModelHeader) binder().getSelectedPage().getContent()).load());
    }

    private static List<Long> symbols(MTCompleteModel model) {
        List<Long> ids = new ArrayList<>();
        model.getVertices().forEach(v -> ids.add(v.getSymbol().getID()));
        ids.sort(null);
        return ids;
    }

    @Test
    public void quickDrawAddsTheSymbolChosenInTheBubble() throws Exception {
        LazyModelPage page = openPage(model("Order process"));
        QuickDrawDecorator quickDraw = decorator(page, QuickDrawDecorator.class);
        Rectangle bounds = vertex(page, 12).getBounds();
        EventQueue.invokeAndWait(() -> quickDraw.mouseMoved(center(bounds)));
        Rectangle handle = onEdt(quickDraw::getHoverBounds);
        EventQueue.invokeAndWait(() -> quickDraw.mouseMoved(new Point(bounds.x + bounds.width + 2, handle.y + 7)));
        int before = page.getContent().load().getVertices().size();
        EventQueue.invokeAndWait(() -> quickDraw.mousePressed(center(handle)));
        UIPopup bubble = shown(UIPopup.class);
        JTextField text = onEdt(() -> find(bubble, JTextField.class));
        EventQueue.invokeAndWait(() -> text.setText("SEND"));
        JList<?> list = onEdt(() -> find(bubble, JList.class));
        // "SEND" narrows the list to one entry, which is filled in later, so the wait covers a
        // non-null element.
        waitFor(() -> list.getModel().getSize() == 1 && list.getModel().getElementAt(0) != null);
        EventQueue.invokeAndWait(text::postActionEvent);
        waitFor(() -> page.getContent().load().getVertices().size() == before + 1);
    }

    @Test
    public void searchListIsTheModelsForDraftsElseTheWorkspaces() throws Exception {
        SearchMatchListFactory search = new SearchMatchListFactory(store, ExtensionFramework.getService(DrawableIconFactory.class));
        SymbolType activity = ExtensionFramework.getExtensionsHelper().getSymbolType("ACTIVITY");
        MTCompleteModel products = model("Products").load();
        assertEquals(WorkflowState.DRAFT, products.getWorkflowState());
        // In a draft model the list is taken from the model itself, which offers no activity.
        // Otherwise it is the workspace: 4 activities, one of them matching "STOCK".
        assertEquals(0, search.create(products, activity, "").getSize());
        assertEquals(4, search.create(model("Order process").load(), activity, "").getSize());
        assertEquals(1, search.create(model("Order process").load(), activity, "STOCK").getSize());
    }
}
