/*
 * Paints a loading animation until setLoaded is called and the animation's stop callback runs,
 * then paints the model icon for the given type and size. Each component that paints the icon
 * while it is loading is remembered, so all of them can be repainted once at the switch.
 */
package se.pelrabex.mt.osgi;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LazyModelPageIcon implements Icon {
    private final UIBarsLoadIcon loadIcon;
    private final HiDpiIcon modelIcon;
    private final int size;
    /**
     * Identity set of components that painted the icon while it was loading; the values are always
     * null.
     */
    private final Map<Component,Void> paintingFor;
    private boolean loaded;
    public LazyModelPageIcon(String modelType, int size) {
        this.loadIcon = new UIBarsLoadIcon(new Dimension(size,size), 3);
        this.modelIcon = new HiDpiIcon("icon:model/"+size+"/"+modelType);
        this.size = size;
        this.paintingFor = new IdentityHashMap<>();
        this.loaded = false;
    }

    public void setLoaded() {
        // The callback switches the icon to its loaded image, repaints every tracked component
        // once and then forgets them.
        loadIcon.stop(500, (evt) -> {
            loaded = true;
            paintingFor.forEach((c,nil) -> c.repaint());
            paintingFor.clear();
        });
    }
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (loaded) {
            modelIcon.paintIcon(c, g, x, y);
        } else {
            boolean newComponent = false;
            // A renderer painted through a CellRendererPane is not the component on screen, so the
            // pane's parent, which displays the cell, is tracked instead.
            if (c!=null && c.getParent() instanceof CellRendererPane && c.getParent().getParent() !=null) {
                c = c.getParent().getParent();
            }
            if (!paintingFor.containsKey(c)) {
                paintingFor.put(c, null);
                newComponent = true;
            }
            // A newly seen component stops the animation, so that it restarts below with the full
            // array of tracked components.
            if (newComponent) {
                loadIcon.stop();
            }
            if (!loadIcon.isRunning()) {
                loadIcon.start(paintingFor.keySet().toArray(new Component[0]));
            }
            loadIcon.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
