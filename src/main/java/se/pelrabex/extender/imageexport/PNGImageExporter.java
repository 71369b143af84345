/*
 * Turns a model into a PNG bitmap. write sizes an ARGB image from the model's visible layers plus
 * a margin, paints it white, and draws the model onto it through the inherited render step. It
 * then tiles a watermark over the image when a demo license is active and encodes the result to
 * the caller's stream. createRenderer supplies the Graphics2D renderer, registered under the type
 * application/x-java-graphics, and sets its shadow flag from the properties.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 *
 * an image exporter that writes to a png-file.
 */
public class PNGImageExporter extends AbstractImageExporter<Graphics2D> {
    
    /**
     * One shared, immutable filter instance is returned on every call, and it accepts files ending
     * in png.
     */
    private static final FileNameExtensionFilter PNG_FILTER = new FileNameExtensionFilter("PNG Image (*.png)", "png");

    /**
     * 
     * @return "PNG Image (*.png)", png 
     */
    @Override
    public FileNameExtensionFilter getFilter() {
        return PNG_FILTER;
    }

    /**
     * 
     * @return true
     */
    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    /**
     * 
     * @return "image/png"
     */
    @Override
    public String getMimeType() {
        return "image/png";
    }


    /**
     * The image size comes from getModelSize over the layers that getVisibleLayers picks using the
     * properties, and 10 pixels are then added on each axis. For example, a 300x200 model gives a
     * 310x210 image.
     */
    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output, Map<String, Object> properties) throws IOException {
        // check size
        Dimension dim = getModelSize(model, getVisibleLayers(model, properties));
        // The margin is added to the returned Dimension object in place, and that same object then
        // sizes both the buffer and the fill.
        dim.width+=10; // add some pixels to make it look good
        dim.height+=10;
        // TYPE_INT_ARGB stores one 4-byte int per pixel, so a 10000x10000 model needs about 400
        // MB. An OutOfMemoryError from allocation or rendering is rethrown as a RuntimeException
        // that carries the model title.
        try {
            // create image and graphics2d
            BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            // Filling with white first gives any area the renderer leaves untouched a white
            // background rather than a transparent one.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, dim.width, dim.height);
            // render
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The clip limits everything render draws to the image bounds, margin included.
            g2.setClip(0, 0, dim.width, dim.height);
            render(model, language, g2, properties);
            // This graphics context is released before the watermark step because drawLogo creates
            // and disposes its own context on the same image.
            g2.dispose();
            
            // add logo if needed
            Activation activation = ExtensionFramework.getService(Activation.class);
            // The watermark is drawn only when an Activation service is registered and reports a
            // demo license. With no service, the image is written as rendered.
            if (activation != null && activation.isDemoLicense()) {
                drawLogo(img);
            }
            
            // write png
            ImageIO.write(img, "png", output);

        } catch (OutOfMemoryError err) {
            throw new RuntimeException("The model is to large: " + model.getTitle(), err);
        }
    }
    
    /**
     * Tiles the classpath image /images/watermark.png over the whole bitmap, starting at the
     * top-left corner. The tile count per axis is size / tileSize + 1, so a 310-pixel width with a
     * 100-pixel tile gives 4 columns at x = 0, 100, 200 and 300, and the clip cuts off the last
     * one.
     */
    private static void drawLogo(BufferedImage image) {
        BufferedImage watermark=null;
        try {
            watermark = ImageIO.read(PNGImageExporter.class.getResource("/images/watermark.png"));
        } catch (IOException ex) {
            Logger.getLogger(PNGImageExporter.class.getName()).log(Level.WARNING, null, ex);
        }

        Graphics2D g2 = image.createGraphics();
        g2.setClip(0, 0, image.getWidth(), image.getHeight());
        int vertical = (image.getHeight() / watermark.getHeight()) + 1;
        int horizontal =(image.getWidth() / watermark.getWidth()) +1;

        for (int xi = 0; xi < horizontal; xi++) {
            for (int yi = 0; yi < vertical; yi++) {
                g2.drawImage(watermark, xi*watermark.getWidth(), yi*watermark.getHeight(), watermark.getWidth(), watermark.getHeight(), null);
            }
        }
        g2.dispose();

    }
    
    /**
     * The shadow attribute is set only when properties is non-null. It is true only when the
     * "use.shadows" value's text equals "true", ignoring case. A missing key falls back to "false"
     * through the default argument of Objects.toString.
     */
    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String, Object> properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        if (properties != null) {
            renderer.setAttribute("use.shadows", "true".equalsIgnoreCase(Objects.toString(properties.get("use.shadows"), "false")));
        }
        return renderer;
    }
}
