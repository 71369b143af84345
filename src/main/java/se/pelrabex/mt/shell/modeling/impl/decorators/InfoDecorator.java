/*
 * Paints a small information icon at the lower-right corner of each visible vertex that has
 * documents or non-empty rich-text attributes. Selected vertices and those of type TEXT or TOPIC
 * are skipped. It keeps no hover state: isActive always returns true and the mouse, key, cursor
 * and setter callbacks do nothing, so paint, reading the controller's model and selection, is its
 * only behaviour.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class InfoDecorator implements ViewDecorator
{
    private final DefaultModelingController controller;
    private final Icon icon;

    public InfoDecorator(DefaultModelingController controller)
    {
        this.controller = controller;
        // Loaded once and reused for every decorated vertex.
        this.icon = new HiDpiIcon(URLS.createURL("icon:16/information_white.png"));
    }

    @Override
    public UUID getUUID()
    {
        return UUID.fromString("4ebe1a80-f3c5-4e76-b086-3bac76f76a4f");
    }

    @Override
    public String getName()
    {
        return Babel.getInstance().getLanguageBundle().getString("InfoDecorator.name");
    }

    @Override
    public Icon getIcon()
    {
        return new HiDpiIcon(URLS.createURL("icon:t24/information.png"));
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules)
    {

    }

    @Override
    public Cursor getCursor(Point p)
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex)
    {
        return false;
    }

    @Override
    public void mouseMoved(Point p)
    {
    }

    @Override
    public boolean mousePressed(Point p)
    {
        return false;
    }

    @Override
    public void mouseReleased(Point p)
    {
    }

    @Override
    public boolean keyPressed(KeyEvent e)
    {
        return false;
    }

    @Override
    public void paint(Graphics2D g)
    {
        // Vertices outside the clip are skipped before the costlier isDecorated checks run.
        for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices())
        {
            if (g.getClip().intersects(vertex.getBounds()) && isDecorated(vertex))
            {
                Rectangle bounds = vertex.getBounds();
                // Offsets are measured from the lower-right corner: bounds x 100, width 80 gives
                // icon x 169, so an icon wider than 11 pixels reaches past the vertex edge.
                int x = bounds.x + bounds.width - 11;
                int y = bounds.y + bounds.height - 12;
                Composite c = g.getComposite();
                // 80% alpha for each icon; the previous composite is restored after each one.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                icon.paintIcon(null, g, x, y);
                g.setComposite(c);
            }
        }
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory)
    {

    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs)
    {

    }

    @Override
    public void stopHover()
    {

    }

    /**
     * Uses the same document test as the hover bar's documents action, plus its description test;
     * plain field attributes do not trigger the icon.
     */
    private boolean isDecorated(MTCompleteVertex vertex)
    {
        if (controller.getSelectionModel().getCurrentSelection().getVertices().contains(vertex))
            return false;
        if (vertex.getType().getID().equals("TEXT") || vertex.getType().getID().equals("TOPIC"))
            return false;
        for (String string : vertex.getSymbol().getExtensionDocumentProviders())
        {
            if (!vertex.getSymbol().getExtensionDocuments(string).isEmpty())
                return true;
        }
        if (!vertex.getSymbol().getConnectedDocuments().isEmpty())
            return true;
        if (!vertex.getSymbol().getAttributes(attr -> !attr.isEmpty() && attr.getType().getDataType().equals("se.pelrabex.rich.text")).isEmpty())
            return true;
        return false;
    }
}
