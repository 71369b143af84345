/*
 * Writes a model as SVG markup through a StAX XMLStreamWriter that sends UTF-8 text to the
 * caller's stream. write first insists that properties holds fillImgDirectory, width and height,
 * then hands the writer to the inherited render step. createRenderer passes those three values to
 * the renderer as text attributes, along with an optional shadow flag and an optional link
 * resolver. XML stream failures reach callers as IOException.
 */
package se.pelrabex.extender.imageexport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 *
 * an image exporter that writes to a svg-file.
 */
public class SVGImageExporter extends AbstractImageExporter<XMLStreamWriter>{

    /**
     * One shared filter instance is returned on every call, and it accepts files ending in svg.
     */
    private static final FileNameExtensionFilter SVG_FILTER = new FileNameExtensionFilter(
            "SVG Image (*.svg)", "svg");

    /**
     * 
     * @return "SVG Image (*.svg)", svg 
     */
    @Override
    public FileNameExtensionFilter getFilter() {
        return SVG_FILTER;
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
     * @return "image/svg+xml"
     */
    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }
    
    /**
     * properties must be non-null here. The width, height and fillImgDirectory values are handed
     * over as text produced by Objects.toString, whatever their original type; write makes sure
     * these three keys are present.
     */
    @Override
    protected ModelRenderer<XMLStreamWriter> createRenderer(Map<String, Object> properties) {
        Objects.requireNonNull(properties, "Can not create renderer without properties");

        ModelRenderer<XMLStreamWriter> renderer = createRenderer("image/svg+xml", XMLStreamWriter.class);
        renderer.setAttribute("width", Objects.toString(properties.get("width")));
        renderer.setAttribute("height", Objects.toString(properties.get("height")));
        renderer.setAttribute("fillImgDirectory", Objects.toString(properties.get("fillImgDirectory")));
        // Both "useShadow" and "use.shadows" feed the single renderer attribute "useShadow".
        // Because "use.shadows" is checked second, it wins when both are present. parseBoolean
        // yields true only for the text "true", ignoring case.
        if (properties.containsKey("useShadow")) {
            boolean useShadow = Boolean.parseBoolean(Objects.toString(properties.get("useShadow")));
            renderer.setAttribute("useShadow", useShadow);
        }
        if (properties.containsKey("use.shadows")) {
            boolean useShadow = Boolean.parseBoolean(Objects.toString(properties.get("use.shadows")));
            renderer.setAttribute("useShadow", useShadow);
        }
        // The value must be a BiFunction from a language and a string to a string. Any other
        // object type fails the cast here with a ClassCastException.
        if (properties.containsKey("linkResolver")) {
            BiFunction<MTLanguage, String, String> resolver = (BiFunction<MTLanguage, String, String>) properties.get("linkResolver");
            renderer.setAttribute("linkResolver", resolver);
        }
        return renderer;
        
        
    }

    /**
     * The checks run before any output is produced, so a missing key leaves the stream untouched.
     * The keys must be present, but their values may still be null.
     */
    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output, Map<String, Object> properties) throws IOException {
        Objects.requireNonNull(properties, "properties must be specified");
        if (!properties.containsKey("fillImgDirectory")) {
            throw new IllegalArgumentException("fillImgDirectory must be specified in properties, where temp files are stored");
        }

        if (!properties.containsKey("width")) {
            throw new IllegalArgumentException("width must be specified in properties");
        }

        if (!properties.containsKey("height")) {
            throw new IllegalArgumentException("height must be specified in properties");
        }

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        try {
            // The BufferedWriter holds text until the flush below. Closing an XMLStreamWriter does
            // not close the underlying stream, so the caller still owns output and must close it.
            XMLStreamWriter sw = factory.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(output, "UTF-8")));
            render(model, language, sw, properties);
            sw.flush();
            sw.close();

        } catch (XMLStreamException ex) {
            // Wrapping keeps the method within its declared IOException, with the original StAX
            // error kept as the cause.
            throw new IOException(ex);
        }

    }
    
   
}
