/*
 * Exports a model as an Enhanced Metafile through FreeHEP's EMFGraphics2D; the exporter is not
 * shown in the UI. Drawing passes through a proxy that turns gradients into flat colors, makes
 * colors opaque and ignores composites. The renderer is created with shadows turned off.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

public class EMFImageExporter extends AbstractImageExporter<Graphics2D> {

    private static final FileNameExtensionFilter EMF_FILTER 
            = new FileNameExtensionFilter("Enhanced Metafile (*.emf)", "emf");
    
    @Override
    public FileNameExtensionFilter getFilter() {
        return EMF_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return false;
    }

    @Override
    public String getMimeType() {
        return "image/x-emf";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<String, Object> properties) throws IOException {
        Dimension dim = getModelSize(model);
        // Adds 10 units beyond the furthest drawn point on each axis.
        dim.width += 10;
        dim.height += 10;
        VectorGraphics vec = new EMFGraphics2D(out, dim);
        Graphics2D g2 = new StripGradientGraphics2D(vec);
        // startExport must run before rendering and endExport after it. Drawing goes to the proxy
        // g2, while the export itself is driven through vec.
        vec.startExport();
    
        render(model, language, g2, properties);
    
        vec.endExport();
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String,Object> properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        // Shadows are disabled for the vector output.
        renderer.setAttribute("use.shadows", false);
        return renderer;
    }
    
    private static class StripGradientGraphics2D extends UIGraphics2DProxy {

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // A gradient becomes one solid color averaging its stops. For example, red (255,0,0)
            // and blue (0,0,255) give (127,0,127). MultipleGradientPaint needs at least two
            // colors, so colors.length is never zero here.
            if (paint instanceof MultipleGradientPaint) {
                MultipleGradientPaint gradient = (MultipleGradientPaint) paint;    
                Color[] colors = gradient.getColors();
                int r = 0;
                int g = 0;
                int b = 0;
                for (Color color : colors) {
                    r += color.getRed();
                    g += color.getGreen();
                    b += color.getBlue();
                }
                setColor(new Color(r / colors.length, g / colors.length, b / colors.length));
            } else if (paint instanceof Color) {
                setColor((Color) paint);
            } else {
                // Any paint that is neither a gradient nor a Color is rejected with an exception.
                throw new RuntimeException("Can not use paint " + paint.getClass().getCanonicalName());
            }
        }

        @Override
        public void setColor(Color aColor) {
            // Any color with non-zero alpha is replaced by an opaque copy; fully transparent
            // colors and null pass through unchanged.
            if (aColor != null && aColor.getAlpha() != 0) {
                aColor = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
            }
            super.setColor(aColor);
        }

        @Override
        public void setComposite(Composite comp) {
            // Ignore
        }

        @Override
        public Graphics create() {
            return new StripGradientGraphics2D((Graphics2D)instance.create());
        }

        @Override
        public Graphics create(int x, int y, int width, int height) {
            return new StripGradientGraphics2D((Graphics2D)instance.create(x, y, width, height));
        }
    }
}
