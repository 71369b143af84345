package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Draws over a modeling view and takes the mouse and keys first. Points are
 * those of the model.
 */
public interface ViewDecorator {

    UUID getUUID();

    String getName();

    Icon getIcon();

    void setLookAndFeels(List<ModelingLookAndFeel> lookAndFeels);

    void setIconFactory(DrawableIconFactory iconFactory);

    void setModelingRules(List<ModelingRules> modelingRules);

    void paint(Graphics2D g);

    boolean isActive();

    boolean isHovering(MTCompleteVertex vertex);

    void stopHover();

    /**
     * @return true if the decorator used the press
     */
    boolean mousePressed(Point point);

    void mouseReleased(Point point);

    /**
     * @return true if the decorator used the key
     */
    boolean keyPressed(KeyEvent event);

    void mouseMoved(Point point);

    /**
     * @return the cursor over the point, or null for the view's own
     */
    Cursor getCursor(Point point);
}
