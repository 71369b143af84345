/*
 * Builds the window for the store's current repository and workspace. A list of model headers sits
 * on the left, the binder on the right, and a label counting shell notifications below. A
 * model-store listener queues a reload of the list whenever a model changes or is removed. The
 * listener is added in the constructor and removed in dispose. Closing the window does not dispose
 * the frame directly; the close is passed to the shell's dispose.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationPane;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.osgi.BinderImpl;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The window of an open repository: the models of the workspace beside the
 * pages of the open ones. A double click opens a model.
 */
public class MainFrame extends JFrame {

    private final MTStore store = ExtensionFramework.getStore();
    private final DefaultListModel<MTModelHeader> models = new DefaultListModel<>();
    /**
     * Each event queues a full reload on the event dispatch thread, rather than editing the Swing
     * list model from the thread that reports the change.
     */
    private final MTModelStoreListener storeListener = new MTModelStoreAdapter() {
        @Override
        public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
            SwingUtilities.invokeLater(MainFrame.this::refresh);
        }

        @Override
        public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
            SwingUtilities.invokeLater(MainFrame.this::refresh);
        }
    };

    public MainFrame(ShellImpl shell, BinderImpl binder, JMenuBar menuBar) {
        // Built from the repository and workspace titles at construction time; the title is not
        // updated afterwards, and both must be present here.
        super(ExtensionFramework.getStore().getCurrentRepository().getTitle() + " - "
                + ExtensionFramework.getStore().getCurrentWorkspace().getTitle());
        JList<MTModelHeader> list = new JList<>(models);
        // The list holds the header objects themselves; this renderer shows each header's title in
        // place of its toString.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(l, ((MTModelHeader) value).getTitle(), index, selected, focus);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click with nothing selected does nothing; otherwise the shell is asked
                // to open the selected header.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    shell.open(list.getSelectedValue());
                }
            }
        });
        list.setToolTipText(Babel.getInstance().getLanguageBundle().getString("MainFrame.models"));
        // The binder is the right-hand side; the divider starts 200 pixels from the left.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), binder);
        split.setDividerLocation(200);
        add(split);
        add(statusBar(shell.getNotificationStore()), BorderLayout.SOUTH);
        setJMenuBar(menuBar);
        // The window listener passes the close request to shell.dispose; the frame stays open
        // unless that call disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shell.dispose();
            }
        });
        // The listener is added before the first fill of the list, so no change is lost between
        // the two.
        store.getModelStore().addMTModelStoreListener(storeListener);
        refresh();
        setSize(1100, 700);
        setLocationRelativeTo(null);
    }

    /**
     * @return a label counting the unread notifications; a click shows them,
     *         and their close button marks them read
     */
    private JLabel statusBar(ShellNotificationStore notifications) {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        JLabel status = new JLabel(" ");
        status.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        // The text is recomputed on every change of the notification store; the count is the size
        // of getAll. A single space keeps the label's height when the store is empty.
        notifications.addStateListener((action, note) -> status.setText(notifications.isEmpty() ? " "
                : MessageFormat.format(bundle.getString("MainFrame.unread"), notifications.getAll().size())));
        status.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                List<ShellNotification> unread = notifications.getAll();
                if (!unread.isEmpty()) {
                    // Each click builds a new borderless window owned by this frame.
                    JWindow window = new JWindow(MainFrame.this);
                    // The first callback packs the window, then places it so its bottom-right
                    // corner meets the label's top-right corner. A label 300 wide and a window 200
                    // by 120 give the local point (100, -120), which is then converted to screen
                    // coordinates.
                    window.add(new ShellNotificationPane(unread, pane -> {
                        window.pack();
                        Point corner = new Point(status.getWidth() - window.getWidth(), -window.getHeight());
                        SwingUtilities.convertPointToScreen(corner, status);
                        window.setLocation(corner);
                        window.setVisible(true);
                    }, () -> SwingUtilities.invokeLater(() -> {
                        unread.forEach(notifications::markAsRead);
                        window.dispose();
                    })));
                }
            }
        });
        return status;
    }

    private void refresh() {
        // With no current workspace the list keeps its last contents instead of being emptied.
        if (store.getCurrentWorkspace() != null) {
            models.clear();
            store.getCurrentWorkspace().findModelHeaders().forEach(models::addElement);
        }
    }

    @Override
    public void dispose() {
        // Removing the listener means later store events no longer queue reloads of this frame.
        store.getModelStore().removeMTModelStoreListener(storeListener);
        super.dispose();
    }
}
