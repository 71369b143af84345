/*
 * Receives shell notifications, drops those refused by the rate limit or whose id matches a popup
 * already open, records the unread ones, and shows each as a window stacked at the lower-right
 * corner of a tabbed pane in the shell frame. Windows stay in a list from the moment they are
 * placed until they close, so each new popup can sit directly above the previous one. State
 * listeners hear of each accepted notification and of each markAsRead call.
 */
package se.pelrabex.mt.gui.shellnotification;

import galvovan.gui.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

public class ShellNotificationStore {
    private static final Logger LOG = Logger.getLogger(ShellNotificationStore.class.getName());
    private final Shell shell;
    public enum StateAction {
        NOTE_ADDED,
        NOTE_REMOVED
    }
    /**
     * Notifications flagged to show as unread, in arrival order; hasNoteOfCategory, filter, getAll
     * and isEmpty read only this list, never the open windows.
     */
    private final List<ShellNotification> unread = new ArrayList<>();
    private final List<BiConsumer<StateAction,ShellNotification>> listeners = new ArrayList<>();
    /**
     * Popups already positioned and made visible, in the order shown; the last entry anchors the
     * next popup, and the cleaner removes entries when their window closes.
     */
    private final List<ShellNotificationWindow> windows = new ArrayList<>();
    private final NotificationRateLimit rateLimit = new NotificationRateLimit();
    
    public ShellNotificationStore(Shell shell) {
        this.shell = shell;
    }

    /**
     * Returns the first JTabbedPane met under root (root itself included), or empty if there is
     * none. push and poll both work at the head of the deque, so the walk is depth-first and
     * visits a container's later children before its earlier ones.
     */
    private Optional<JComponent> findSuitablePane(Container root) {
        Deque<Container> queue = new ArrayDeque<>();
        queue.push(root);
        while (!queue.isEmpty()) {
            Container current = queue.poll();
            if (current instanceof JTabbedPane) { // if you want something different, here is the place
                return Optional.of((JTabbedPane)current);
            }
            for (Component child : current.getComponents()) {
                if (child instanceof Container) {
                    queue.push((Container)child);
                }
            }
        }
        return Optional.empty();
    }
    
    /**
     * One listener shared by all popups: a closed window detaches it and drops itself from the
     * open list, so stacking counts only windows still on screen.
     */
    private final WindowAdapter cleaner = new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
            e.getWindow().removeWindowListener(this);
            windows.remove(e.getWindow());
        }
    };
    
    /**
     * Listeners are told as soon as the popup is requested, without waiting for it to be placed;
     * if no JTabbedPane is found, the window is never positioned or made visible, yet listeners
     * are still told.
     */
    public void incomingMessage(ShellNotification notification) {
        // A refused notification is dropped entirely: not stored, not shown, not announced.
        if (!rateLimit.acceptNotification())
            return;
        
        // Duplicates are checked only against popups still open, so a repeat arriving after the
        // earlier window closed is shown again and can be added to unread a second time.
        if (windows.stream()
            .map(ShellNotificationWindow::getNotification)
            .anyMatch(n -> n.getId().equals(notification.getId()))) {
            return;
        }
        
        if (notification.isShowAsUnread()) {
            unread.add(notification);
        }
        // baseOffset is the gap kept from the pane's right edge and, for the first popup, from its
        // bottom edge.
        int baseOffset = (shell.getShellFrame() instanceof MainFrame)? 20:10;
        ShellNotificationWindow.showFor(notification, shell.getShellFrame(), Duration.ofMillis(notification.getDuration()))
                .whenComplete((winMaybe, ex) -> winMaybe
                        .ifPresent(win -> 
                                findSuitablePane(shell.getShellFrame().getContentPane())
                                        .ifPresent(relativeComponent -> {
                                    Point offset;
                                    if (windows.isEmpty()) {
                                        offset = new Point(0, baseOffset);
                                    } else {
                                        offset = offset(windows.get(windows.size()-1), relativeComponent);
                                    }
                                    // Only the vertical offset carries over from the previous
                                    // popup; the horizontal gap is reset to baseOffset. With the
                                    // pane's lower right at y=800 and the previous popup's top at
                                    // y=700, offset.y is 100, so an 80-pixel-tall popup lands at
                                    // y=800-80-100=620, ending exactly where the previous one
                                    // starts.
                                    offset.x = baseOffset;
                                    Dimension size = win.getSize();
                                    Point lowerRight = relativeLowerRight(relativeComponent);
                                    Point location = new Point(lowerRight.x-size.width-offset.x, lowerRight.y-size.height-offset.y);
                                    win.setLocation(location);
                                    win.setVisible(true);
                                    // Added only once the window is visible and listed, so the
                                    // cleaner has an entry to remove when it closes.
                                    win.addWindowListener(cleaner);
                                    windows.add(win);
                                })
                        )
                );
        listeners.stream().forEach(listener -> 
           listener.accept(StateAction.NOTE_ADDED,notification)
        );
    }
    /**
     * Vector from the window's top-left corner on screen to the lower-right corner of relative, in
     * screen coordinates; when the window has no screen location yet, the lower-right point itself
     * is returned.
     */
    public static Point offset(Window win, JComponent relative) {
        Point lowerRight = relativeLowerRight(relative);
        try {
            Point location = win.getLocationOnScreen();
            return new Point(lowerRight.x - location.x, lowerRight.y - location.y);
        } catch (IllegalComponentStateException ex) {
            // win is not shown to the user yet, so no location can be provided
            return new Point(lowerRight.x,lowerRight.y);
        }
    }
    /**
     * getLocation is in the parent's coordinates, so the size is added there and the point is then
     * converted to the screen through the parent.
     */
    private static Point relativeLowerRight(JComponent relative) {
        Point lowerRight = relative.getLocation();
        lowerRight.x += relative.getBounds().width;
        lowerRight.y += relative.getBounds().height;
        SwingUtilities.convertPointToScreen(lowerRight, relative.getParent());
        return lowerRight;
    }
    
    /**
     * Listeners are told even when the notification was not in the unread list.
     */
    public void markAsRead(ShellNotification notification) {
        unread.remove(notification);
        listeners.stream().forEach(listener -> 
           listener.accept(StateAction.NOTE_REMOVED,notification)
        );
    }
    public boolean hasNoteOfCategory(ShellNotification.Category c) {
        return unread.stream()
                .anyMatch(note -> note.getCategory() == c);
    }
    public List<ShellNotification> filter(ShellNotification.Category c) {
        return unread.stream()
                .filter(note -> note.getCategory() == c)
                .collect(Collectors.toList());
    }
    public List<ShellNotification> getAll() {
        return new ArrayList<>(unread);
    }
    /**
     * Empties the unread list without telling listeners, unlike markAsRead.
     */
    public void clear() {
        unread.clear();
    }
    public boolean isEmpty() {
        return unread.isEmpty();
    }

    public void addStateListener(BiConsumer<StateAction,ShellNotification> listener) {
        listeners.add(listener);
    }
    
    public void removeStateListener(BiConsumer<StateAction,ShellNotification> listener) {
        listeners.remove(listener);
    }

}
