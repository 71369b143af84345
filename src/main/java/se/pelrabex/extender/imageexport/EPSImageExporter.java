/*
 * Exports a model as PostScript by printing it through the Java Print Service to a stream print
 * service that writes into the given output stream. write sets up an A4 job whose orientation
 * follows the model's shape. ModelPrintable then renders the model onto a single page at a scale
 * of at most 0.66. Drawing passes through a proxy that flattens gradients, makes colors opaque and
 * ignores composites. The exporter is hidden from the UI and uses a renderer without shadows.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

public class EPSImageExporter extends AbstractImageExporter<Graphics2D> {

    private static final FileNameExtensionFilter EPS_FILTER 
            = new FileNameExtensionFilter("Postscript (*.eps)", "eps");
    
    public EPSImageExporter() {
    }

    @Override
    public FileNameExtensionFilter getFilter() {
        return EPS_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return false;
    }

    @Override
    public String getMimeType() {
        return "image/eps";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<String, Object> properties) throws IOException {

        // The size here is used only to choose the page orientation.
        Dimension dim = getModelSize(model);
        
        HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(MediaSizeName.ISO_A4);
        pras.add(new JobName(model.getTitle(), null));
        // Landscape only when strictly wider than tall; a square model prints portrait.
        if (dim.width > dim.height) {
            pras.add(OrientationRequested.LANDSCAPE);
        } else {
            pras.add(OrientationRequested.PORTRAIT);
        }

        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        String psMimeType = DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();

        // Finds factories that can turn a Printable into PostScript; the first one is used and
        // writes into out.
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor, psMimeType);
        if (factories.length == 0) {
            throw new IOException("No suitable factories for printing.");
        }
        StreamPrintService sps = factories[0].getPrintService(out);
        DocPrintJob pj = sps.createPrintJob();
        Doc doc = new SimpleDoc(new ModelPrintable(model, language, properties), flavor, null);
        try {
            // PrintException is wrapped in an IOException to fit write's declared exception.
            pj.print(doc, pras);
        } catch (PrintException ex) {
            throw new IOException(ex);
        }		
    }
    
    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String,Object> properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        renderer.setAttribute("use.shadows", false);
        return renderer;
    }
    
    /**
     * Non-static, so it can call the exporter's createRenderer and getVisibleLayers.
     */
    private class ModelPrintable implements Printable {

        private MTCompleteModel model;
        private MTLanguage language;
        private Map<String, Object> properties;

        public ModelPrintable(MTCompleteModel model, MTLanguage language, Map<String, Object> properties) {
            this.model = model;
            this.language = language;
            this.properties = properties;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            // Only page 0 exists. The print system may call print several times for that same
            // page, and each call renders it again.
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2d = new StripGradientGraphics2D((Graphics2D) graphics);
            // Moves the origin to the top-left corner of the printable area inside the page
            // margins.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            Dimension dim = getModelSize(model);

            // Default scale, reduced only when the model would not fit. For example, a 1000x600
            // model on a 500x700 area gives 660 > 500, so xScale 0.5, yScale about 1.17, and scale
            // 0.5. The result is never above 0.66.
            double scale = 0.66d;

            double pageWidth  = pageFormat.getImageableWidth();
            double pageHeight = pageFormat.getImageableHeight();
            if (dim.width * scale > pageWidth || dim.height * scale > pageHeight) {
                // Model is too large for one page, just fill the page
                double xScale = pageFormat.getImageableWidth()  / dim.width;
                double yScale = pageFormat.getImageableHeight() / dim.height;
                scale = Math.min(xScale, yScale);
            }

            print(g2d, scale);

            return Printable.PAGE_EXISTS;
        }
        
        /**
         * Unlike render, this path does not apply the disabledDecorators property. It throws when
         * no RendererService is registered, turns on antialiasing, applies the scale, renders and
         * disposes g2.
         */
        private void print(Graphics2D g2, double scale) {
            RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
            if (rs != null) {
                ModelRenderer<Graphics2D> renderer = createRenderer(properties);
                MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
                renderer.setModel(model);
                renderer.setLayers(getVisibleLayers(model, properties));
                renderer.setLanguages(Collections.singleton(language));
                renderer.setColorScheme(currentRepository.getCurrentColorScheme());
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.scale(scale, scale);
                renderer.render(g2);
                g2.dispose();
            } else {
                throw new RuntimeException("No renderer installed");
            }
        }
    }
    
    private static class StripGradientGraphics2D extends UIGraphics2DProxy {

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // Gradients are averaged into one color, as in the EMF exporter. Any other paint is
            // passed to the wrapped graphics instead of being rejected.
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
            } else {
                super.setPaint(paint);
            }
        }

        @Override
        public void setColor(Color aColor) {
            // Any color with non-zero alpha gets an opaque copy; alpha 0 and null pass through
            // unchanged.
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
