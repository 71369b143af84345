package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * An undecorated window shown beside a point, on the side its arrow
 * direction names. Escape closes it unconfirmed.
 */
public abstract class UIPopup extends JDialog {

    private static final int GAP = 10;

    private ShapeTools.Direction arrowDirection = ShapeTools.Direction.UP;

    /**
     * @param hideOnFocusLost true to hide it when another window gets the focus
     */
    public UIPopup(Window parent, boolean modal, boolean hideOnFocusLost) {
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setUndecorated(true);
        getRootPane().registerKeyboardAction(e -> close(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (hideOnFocusLost) {
            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    if (isVisible()) {
                        setVisible(false);
                        onHide();
                    }
                }
            });
        }
    }

    /**
     * @param direction where the arrow from the popup to its point points
     */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        arrowDirection = direction;
    }

    /**
     * Shows the popup beside the point of the component.
     */
    public void show(Component component, int x, int y) {
        pack();
        Point point = new Point(x, y);
        SwingUtilities.convertPointToScreen(point, component);
        switch (arrowDirection) {
            case LEFT:
                setLocation(point.x + GAP, point.y - getHeight() / 2);
                break;
            case RIGHT:
                setLocation(point.x - getWidth() - GAP, point.y - getHeight() / 2);
                break;
            case UP:
                setLocation(point.x - getWidth() / 2, point.y + GAP);
                break;
            default:
                setLocation(point.x - getWidth() / 2, point.y - getHeight() - GAP);
        }
        setVisible(true);
    }

    /**
     * Hides the popup and tells it whether it was confirmed.
     */
    public void close(boolean confirmed) {
        setVisible(false);
        dispose();
        if (confirmed) {
            onConfirm();
        } else {
            onCancel();
        }
    }

    protected abstract void onConfirm();

    protected void onCancel() {
    }

    protected void onHide() {
    }
}
