/*
 * Offers quick drawing from a hovered vertex in a modeling view. mouseMoved finds the vertex under
 * the mouse through the controller's model and places a round handle 4 px right of it.
 * mousePressed on the handle opens a search bubble listing matches for the vertex's type,
 * refiltered as text is typed. Confirming the bubble adds the chosen symbol beside the vertex and
 * saves the model. Hover state lives in vertex and handle, and handle being null means inactive.
 * setIconFactory must run before showBubble, because it creates the search factory the bubble
 * uses.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.gui.bubble.SearchMatch;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * Shows a handle beside the vertex under the mouse. Clicking it opens the
 * search bubble: the symbols of the vertex's type whose titles hold the text
 * typed; choosing one adds it to the model beside the vertex.
 */
public class QuickDrawDecorator implements ViewDecorator {

    private static final int HANDLE = 14;

    private final DefaultModelingController controller;
    private final DefaultModelingView view;
    private SearchMatchListFactory searchFactory;
    private MTCompleteVertex vertex;
    /**
     * The handle's square in model coordinates, or null when no handle is shown.
     */
    private Rectangle handle;

    public QuickDrawDecorator(DefaultModelingController controller, DefaultModelingView view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public UUID getUUID() {
        // Parses and returns the same fixed identifier on every call.
        return UUID.fromString("0b4c5a8e-6c1f-4d7e-9a3b-2f6e8d1c7a55");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("QuickDrawDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/quick_draw.png"));
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        // Creates the search factory from the store and this icon factory. Until this runs,
        // searchFactory is null.
        searchFactory = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
    }

    @Override
    public void paint(Graphics2D g) {
        if (handle != null) {
            g.setColor(new Color(0x3070D0));
            g.fillOval(handle.x, handle.y, handle.width, handle.height);
            g.setColor(Color.WHITE);
            // Draws a white plus inset 3 px from the handle's edges, with both bars crossing at
            // the centre, 7 px in from the handle's corner.
            g.drawLine(handle.x + 3, handle.y + HANDLE / 2, handle.x + HANDLE - 3, handle.y + HANDLE / 2);
            g.drawLine(handle.x + HANDLE / 2, handle.y + 3, handle.x + HANDLE / 2, handle.y + HANDLE - 3);
        }
    }

    @Override
    public boolean isActive() {
        return handle != null;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return handle != null && this.vertex == vertex;
    }

    public Rectangle getHoverBounds() {
        // Returns a copy, so callers can't move the handle.
        return handle == null ? null : new Rectangle(handle);
    }

    @Override
    public void stopHover() {
        handle = null;
    }

    @Override
    public void mouseMoved(Point point) {
        MTCompleteVertex under = controller.getModel().getVertex(point, false, Collections.emptyList());
        if (under != null) {
            vertex = under;
            Rectangle bounds = under.getBounds();
            // Places the handle 4 px right of the vertex and centred on it vertically. For bounds
            // (100,50,80,40), the handle is at (184, 50 + (40 - 14) / 2 = 63), 14 by 14.
            handle = new Rectangle(bounds.x + bounds.width + 4, bounds.y + (bounds.height - HANDLE) / 2, HANDLE, HANDLE);
        } else if (handle != null && !handle.union(vertex.getBounds()).contains(point)) {
            handle = null;
        }
    }

    @Override
    public boolean mousePressed(Point point) {
        // Returns true only for a press on the handle, telling the view the press was used.
        if (handle != null && handle.contains(point)) {
            showBubble(vertex, point);
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased(Point point) {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    @Override
    public Cursor getCursor(Point point) {
        // Null leaves the view's own cursor in place.
        return handle != null && handle.contains(point) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null;
    }

    /**
     * Shows the search bubble of the vertex's type at the point.
     */
    public UIPopup showBubble(MTCompleteVertex from, Point point) {
        MTCompleteModel model = controller.getModel().getModelData();
        JTextField text = new JTextField(20);
        // Starts with the matches for empty text, so the list is filled before anything is typed.
        JList<Object> list = new JList<>(searchFactory.create(model, from.getType(), ""));
        list.setVisibleRowCount(8);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                // Null rows are shown as an ellipsis, and rows that aren't SearchMatch get no
                // icon.
                super.getListCellRendererComponent(l, value == null ? "\u2026" : value, index, selected, focus);
                setIcon(value instanceof SearchMatch ? ((SearchMatch) value).getIcon() : null);
                return this;
            }
        });
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Each edit rebuilds the list model from the full current text. Removals and
                // attribute changes go through the same path, so the list always matches the
                // field.
                list.setModel(searchFactory.create(model, from.getType(), text.getText()));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                insertUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                insertUpdate(e);
            }
        });
        UIPopup bubble = new UIPopup((Window) view.getTopLevelAncestor(), false, true) {
            @Override
            protected void onConfirm() {
                // Only a SearchMatch selection adds a symbol, so no selection, or a row of another
                // kind, confirms nothing.
                if (list.getSelectedValue() instanceof SearchMatch) {
                    Rectangle bounds = from.getBounds();
                    // Puts the new symbol 60 px right of the source vertex's right edge,
                    // top-aligned with it, then saves the model so the store reports the change.
                    model.addSymbol(((SearchMatch) list.getSelectedValue()).getSymbol(),
                            new Point(bounds.x + bounds.width + 60, bounds.y));
                    model.save();
                }
            }
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click on the list closes the bubble with true, the same call Enter makes.
                bubble.close(true);
            }
        });
        text.addActionListener(e -> {
            // Enter in the field picks the first row and closes with true. An empty list stays
            // without a selection and so adds nothing.
            list.setSelectedIndex(0);
            bubble.close(true);
        });
        bubble.setLayout(new BorderLayout());
        bubble.add(text, BorderLayout.NORTH);
        bubble.add(new JScrollPane(list), BorderLayout.CENTER);
        bubble.setPreferredArrowDirection(ShapeTools.Direction.LEFT);
        // The point is in model coordinates, so it is shifted by the margin before showing on the
        // view component.
        Point shown = view.toView(point);
        bubble.show(view.getViewComponent(), shown.x, shown.y);
        return bubble;
    }
}
