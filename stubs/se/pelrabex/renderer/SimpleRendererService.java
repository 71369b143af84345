package se.pelrabex.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Stand-in for the maker's renderer, which can't be had. It draws each
 * visible vertex as its outline with its title and each edge as a line with an
 * arrow, on a Graphics2D or as SVG. It is also the factory of symbol icons.
 */
public class SimpleRendererService implements RendererService, DrawableIconFactory {

    static final RendererFlavor GRAPHICS = new RendererFlavor("application/x-java-graphics", Graphics2D.class);
    static final RendererFlavor SVG = new RendererFlavor("image/svg+xml", XMLStreamWriter.class);

    @Override
    public RendererFlavor getFlavor(String mimeType, Class<?> targetClass) {
        for (RendererFlavor flavor : new RendererFlavor[] { GRAPHICS, SVG }) {
            if (flavor.getMimeType().equals(mimeType) && flavor.getTargetClass().isAssignableFrom(targetClass)) {
                return flavor;
            }
        }
        return null;
    }

    @Override
    public RendererFlavor getDefaultFlavor() {
        return GRAPHICS;
    }

    /**
     * @return an icon of the symbol variant: a box
     */
    @Override
    public Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(SimpleModelRenderer.DEFAULT_FILL);
                g.fillRect(x + 1, y + 3, size.width - 2, size.height - 6);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x + 1, y + 3, size.width - 3, size.height - 7);
            }

            @Override
            public int getIconWidth() {
                return size.width;
            }

            @Override
            public int getIconHeight() {
                return size.height;
            }
        };
    }

    /**
     * @return a drawable renderer; this stand-in draws models only
     */
    @Override
    public DrawableRenderer<?> createDrawableRenderer(RendererFlavor flavor) {
        return new DrawableRenderer<Object>() {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C> ModelRenderer<C> createModelRenderer(RendererFlavor flavor) {
        if (GRAPHICS.equals(flavor)) {
            return (ModelRenderer<C>) new GraphicsModelRenderer();
        }
        if (SVG.equals(flavor)) {
            return (ModelRenderer<C>) new SVGModelRenderer();
        }
        return null;
    }
}
